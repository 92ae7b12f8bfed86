/*
 * Keeps one process-wide table of per-MSO settings, keyed by MSO id, and answers flags, colours,
 * drawables, URLs and country/locale lists from it. getInstance builds the single instance lazily.
 * Its constructor fills the map from the MSO detail JSON held by UserProfileService, or, when
 * Constants.isGetMSOInfoFromServer is false, from the bundled SupportedMSOInfo.json and
 * SupportedCountries.json assets. In server mode flags arrive as integers where 1 means on, while
 * in asset mode several of the same flags are JSON booleans, so those readers branch on that
 * constant. The selected MSO and country code kept here give way to the authenticated user's
 * profile whenever one exists.
 */
package com.brivoto.totalguide.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Country;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedMSOHelper {

    /**
     * Shared instance, created on the first getInstance call; the synchronized getter keeps two
     * threads from building it twice.
     */
    private static SupportedMSOHelper instance;

    public static final String msoDetailFile = "msoDetailFile";
    /**
     * Image id segment used when no drawable exists for the requested MSO; getImageByMSOId then
     * retries with "mso_0_<imageId>".
     */
    private static final String defaultMsoImageFile = "0";
    /**
     * Fallback used only when no user is authenticated, the profile has no country code, or the
     * profile lookup throws.
     */
    private String selectedCountryCode;
    /**
     * Fallback used only when no user is authenticated or the profile lookup throws.
     */
    private MSOInfo selectedMSO;
    private String logTag = "MSOHELPER";

    /**
     * Prefers the MSO from the authenticated user's profile. Any exception from that lookup is
     * printed, and the value stored by setSelectedMSO is returned instead, which is null if it was
     * never set.
     */
    public MSOInfo getSelectedMSO() {
        try {
            if (UserProfileService.getAuthenticatedUserInfo() != null) {
                return UserProfileService.getAuthenticatedUserInfo().getMsoInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMSO;
    }

    /**
     * Only changes the local fallback; once a user is authenticated, getSelectedMSO returns the
     * profile's MSO rather than this one.
     */
    public void setSelectedMSO(MSOInfo selectedMSO) {
        this.selectedMSO = selectedMSO;

        // Clear theme attributes, so it will get another one for different brand.
        ThemeService.clear();
    }

    /**
     * Uses the profile's country code only when a user is authenticated and that code is non-null.
     * Otherwise, or if the lookup throws, the value from setSelectedCountryCode is returned.
     */
    public String getSelectedCountryCode(){
        try{
            if (UserProfileService.getAuthenticatedUserInfo() != null) {
                String countryCode = UserProfileService.getCountryCode();
                if (countryCode != null) {
                    return countryCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedCountryCode;
    }

    public void setSelectedCountryCode(String countryCode) {
        this.selectedCountryCode = countryCode;
    }

    /**
     * Maps MSO id to that MSO's settings object, and every per-MSO getter reads from it. In asset
     * mode it stays null if the asset can't be read or parsed; getMSONameForServer checks for that
     * case.
     */
    private JSONObject SupportedMSOMap = null;
    /**
     * Country-to-locale mapping from the SupportedCountries.json asset; it is only filled in asset
     * mode.
     */
    private JSONArray SupportedCountry;

    /**
     * Private, so instances come only from getInstance. Server mode reads the stored JSON once,
     * here; later changes in the profile need an explicit updateSupportedMsoMapFromServerResponse
     * call to show up.
     */
    private SupportedMSOHelper() {
        /*get data from the server*/
        if(Constants.isGetMSOInfoFromServer) {
            updateSupportedMsoMapFromServerResponse();
        } else {
             /*get data from the local json*/
            String strMSOJSON = readJSONFileToString("SupportedMSOInfo.json");
            if(strMSOJSON != null) {
                try {
                    JSONObject MSOdata = new JSONObject(strMSOJSON);
                    // The asset wraps the per-MSO table in a top-level "SupportedMSOMap" object,
                    // whereas server JSON is the table itself. A parse error is printed and leaves
                    // the map null.
                    SupportedMSOMap = MSOdata.getJSONObject("SupportedMSOMap");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String strSupportedCountryJSON = readJSONFileToString("SupportedCountries.json");
            if (strSupportedCountryJSON != null) {
                try {
                        JSONObject mapJson = new JSONObject(strSupportedCountryJSON);
                        // The country list comes from the "CountryLocaleMapping" array of the
                        // second asset; a parse error leaves it null.
                        SupportedCountry = mapJson.getJSONArray("CountryLocaleMapping");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    // Rebuilds the MSO map from the MSO detail JSON kept by UserProfileService
    public void updateSupportedMsoMapFromServerResponse() {
        // A null or malformed string becomes an empty object rather than null, so the map is never
        // null after this runs. Lookups for any id then throw JSONException, and the getters that
        // catch it fall back to their defaults.
        JSONObject completeJson;
        String jsonDataString = UserProfileService.getMSODetailJsonString();
        if(jsonDataString == null){
            completeJson = new JSONObject();
        } else {
            try {
                completeJson = new JSONObject(jsonDataString);
            } catch (JSONException e) {
                e.printStackTrace();
                completeJson = new JSONObject();
            }
        }
        SupportedMSOMap = completeJson;
    }

    /**
     * Returns the MSO's "NameForServer" string, or null when the map is null or the id or key is
     * missing.
     */
    public String getMSONameForServer(String msoId){
        String msoNameForServer = null;
        if(SupportedMSOMap != null) {
            try {
                msoNameForServer = SupportedMSOMap.getJSONObject(msoId).getString("NameForServer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msoNameForServer;
    }

    /**
     * Returns the asset's text decoded as UTF-8, or null if opening or reading throws IOException.
     * The buffer is sized from available() and filled by a single read call.
     */
    private String readJSONFileToString(String aJsonFile) {

        String json = null;
        try {
            InputStream is = MainApplication.getContext().getAssets().open(aJsonFile);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Lazily creates the instance, so the first caller pays the cost of reading storage or assets.
     */
    public static synchronized SupportedMSOHelper getInstance() {
        if (instance == null) {
            instance = new SupportedMSOHelper();
        }

        return instance;
    }

    /**
     * Builds the MSO list in the order of the mso_ids_order string array resource, not in the
     * map's order. An id missing from the map makes get throw; that is printed and the id is
     * skipped, as are ids whose entry isn't a JSON object or lacks "Name" or "NameForServer".
     * Example: the order [a, b, c] with only a and c present yields [a, c].
     */
    public ArrayList<MSOInfo> supportedMSOInfoArray() {
        ArrayList<MSOInfo> msoArray = new ArrayList<MSOInfo>();
        String[] keys = MainApplication.getContext().getResources().getStringArray(R.array.mso_ids_order);
        for (String key:keys) {
            try {
                if(SupportedMSOMap.get(key) instanceof JSONObject) {
                    JSONObject msoMap = SupportedMSOMap.getJSONObject(key);
                    String msoName = msoMap.getString("Name");
                    String msoNameForServer = msoMap.getString("NameForServer");
                    MSOInfo msoInfo = new MSOInfo(key, msoName, msoNameForServer);
                    msoArray.add(msoInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msoArray;
    }

    /**
     * Resolves a drawable name from the MSO id and image id. For example, msoId "12" and imageId
     * "logo" give "mso_12_logo". In server mode with a multi-tenant application config, a fixed
     * numeric segment replaces msoId.
     */
    public Drawable getImageByMSOId(String msoId, String imageId) {
        String imageFileName;
        if(Constants.isGetMSOInfoFromServer && Constants.applicationConfig.isMultiTenant()){
            imageFileName = "mso_305508_" + imageId;
        } else {
            imageFileName = "mso_" + msoId + "_" + imageId;
        }

        Resources resources = MainApplication.getContext().getResources();
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        int id = resources.getIdentifier(imageFileName, "drawable", "com.brivoto.totalguide");

        // Fall back to the default MSO image
        if (id == 0) {
            // For example, "mso_12_logo" missing leads to a lookup of "mso_0_logo".
            imageFileName = "mso_" + defaultMsoImageFile + "_" + imageId;
            id = resources.getIdentifier(imageFileName, "drawable", "com.brivoto.totalguide");
        }
        return resources.getDrawable(id);
    }

    /**
     * Builds the web sign-in URL from the MSO's "WebAuthentication" object. It returns null when
     * sign-in isn't required or any needed key or the id is missing.
     */
    public String msoWebAuthenticationUrlByMSOIdentifier(String msoId) {
        String authenticationUrl = null;
        try {
            JSONObject webAuthenticationDict = SupportedMSOMap.getJSONObject(msoId).getJSONObject("WebAuthentication");
            boolean isRequired = false;
            // Server JSON encodes this flag as an integer, with 1 meaning true; the asset encodes
            // it as a boolean.
            if(Constants.isGetMSOInfoFromServer) {
                if (webAuthenticationDict.getInt("IsRequired") == 1) {
                    isRequired = true;
                }
            } else {
                isRequired = webAuthenticationDict.getBoolean("IsRequired");
            }
            if (isRequired) {
                authenticationUrl = webAuthenticationDict.getString("BaseUrl");
                // An empty BaseUrl is returned as the empty string, with no callback parameter
                // added.
                if (authenticationUrl.length() > 0) {
                    if (!authenticationUrl.endsWith("?")) {
                        authenticationUrl = authenticationUrl + "?";
                    }
                    // Example: a BaseUrl of "A/login" becomes "A/login?callback_url=..." here, and
                    // "A/login?" gets no second "?".
                    authenticationUrl = authenticationUrl + "callback_url=rovi:totalGuide:authUser";

                    boolean isLocaleRequired = false;
                    if(Constants.isGetMSOInfoFromServer) {
                        if (webAuthenticationDict.getInt("IsLocaleQSRequired") == 1) {
                            isLocaleRequired = true;
                        }
                     } else {
                        isLocaleRequired = webAuthenticationDict.getBoolean("IsLocaleQSRequired");
                    }
                    if (isLocaleRequired) {
                        // if the token locale is required, set the current locale from UserProfileService
                        String aboutLocale = UserProfileService.getLastLocaleLanguageISOCode();
                        // String.replace fills every "{locale}" occurrence anywhere in the URL
                        // with the profile's last language ISO code. A URL with no placeholder is
                        // left unchanged.
                        authenticationUrl = authenticationUrl.replace("{locale}", aboutLocale);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authenticationUrl;
    }

    /**
     * Turns the MSO's "GetChannelLineUp" JSON array back into text and lets Jackson bind it to
     * Country objects, so the Country class decides which fields are read. Any failure, such as a
     * missing id or array or a binding error, is printed and null is returned.
     */
    public List<Country> getCountryList(String msoId) {
        List<Country> countryList = null;
        try {
            JSONObject msoDict = SupportedMSOMap.getJSONObject(msoId);
            ObjectMapper mapper = new ObjectMapper();
            String channelLineUpString = msoDict.getJSONArray("GetChannelLineUp").toString();
            countryList = mapper.readValue(channelLineUpString, new TypeReference<ArrayList<Country>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryList;
    }

    /**
     * Returns the first country whose code matches ignoring case, or null if none does. Each call
     * goes through getCountryList, so the MSO's JSON is parsed again every time.
     */
    public Country getMSOCountryByCountryCode(String msoId, String countryCode) {
        List<Country> countryList = getCountryList(msoId);
        Country lcountry = null;
        for (Country country : countryList) {
            if (country.getCode().equalsIgnoreCase(countryCode)) {
                lcountry = country;
                break;
            }
        }
        return lcountry;

    }

    /**
     * Returns the country's first locale whose language matches languageCode ignoring case, or
     * null. Example: locales [en_US, fr_CA] with "FR" give fr_CA. The country code must exist for
     * this MSO, because the loop reads the country's locales directly.
     */
    public Locale getMSOLocaleForCountryAndLanguage(String msoId, String countryCode, String languageCode) {

        Country country = getMSOCountryByCountryCode(msoId, countryCode);
        Locale mLocale = null;
        for (Locale locale : country.getLocales()) {
            if (locale.getLanguage().equalsIgnoreCase(languageCode)) {
                mLocale = locale;
                break;
            }
        }
        return mLocale;
    }

    /**
     * Returns whatever Country reports as its default locale; as above, the country must exist for
     * this MSO.
     */
    public Locale getMSODefaultLocaleForCountry(String msoId, String countryCode) {

        Country country = getMSOCountryByCountryCode(msoId, countryCode);
        Locale mLocale = country.getDefaultLocale();
        return mLocale;
    }

    /**
     * Collects the language of each locale in order and keeps duplicates. For example, [en_US,
     * en_CA, fr_CA] gives [en, en, fr].
     */
    public List<String> getMSOLanguagesForCountry(String msoId, String countryCode) {
        List<String> languages = new ArrayList<String>();
        Country country = getMSOCountryByCountryCode(msoId, countryCode);
        for (Locale locale : country.getLocales()) {
            languages.add(locale.getLanguage());
        }
        return languages;
    }

    /**
     * Defaults to false. On JSONException the error is logged through LogService rather than
     * printed, and false is returned.
     */
    public boolean IsParentalControlAgreementRequired(String msoId) {
        boolean IsParentalControlAgreementRequired = false;
        try {
            JSONObject msoDict = SupportedMSOMap.getJSONObject(msoId);
           if(Constants.isGetMSOInfoFromServer) {
                if (msoDict.getInt("IsParentalControlAgreementRequired") == 1) {
                    IsParentalControlAgreementRequired = true;
                }
            } else {
                IsParentalControlAgreementRequired = msoDict.getBoolean("IsParentalControlAgreementRequired");
            }

        } catch (JSONException e) {
            LogService.e(logTag, "Some error occurred with IsParentalControlAgreementRequired. Return false by default. Error - "+e.getMessage());
        }
        return IsParentalControlAgreementRequired;
    }

    /**
     * Reads the flag with getInt in both modes, so only an integer 1 turns it on. A missing id or
     * key leaves it false.
     */
    public boolean isPostalCodeNonNumberForMso(String msoId) {
        boolean IsPostalCodeNonNumber = false;
        try {
            Integer isPostalCodeNumber = SupportedMSOMap.getJSONObject(msoId).getInt("IsPostalCodeNonNumber");
            if (isPostalCodeNumber != null && isPostalCodeNumber == 1) {
                IsPostalCodeNonNumber = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return IsPostalCodeNonNumber;
    }

    /**
     * Defaults to true. Server mode reads "AddingDevicesSupported", plural, and any value other
     * than 1 turns it off. Asset mode reads the boolean "AddingDeviceSupported". Missing data is
     * logged and the result stays true.
     */
    public boolean isAddingDeviceSupportedForMSO(String msoId) {
        boolean IsAddingDeviceSupported = true;
        try {
            JSONObject msoDict = SupportedMSOMap.getJSONObject(msoId);
            if(Constants.isGetMSOInfoFromServer) {
                if (msoDict.getInt("AddingDevicesSupported") != 1) {
                    IsAddingDeviceSupported = false;
                }
            } else {
                IsAddingDeviceSupported = msoDict.getBoolean("AddingDeviceSupported");
            }

        } catch (JSONException e) {
            LogService.e(logTag, "Some error occurred with isAddingDeviceSupportedForMSO. Return true by default. Error - "+e.getMessage());
        }
        return IsAddingDeviceSupported;
    }

    /**
     * True unless server mode reads an integer other than 1 or asset mode reads false. A missing
     * id or key is logged and the result stays true.
     */
    public boolean canEditDeviceNameForMSO(String msoId) {
        boolean canEditDevice = true;
        try {
            JSONObject msoDict = SupportedMSOMap.getJSONObject(msoId);
            if(Constants.isGetMSOInfoFromServer) {
                if (msoDict.getInt("CanEditDeviceName") != 1) {
                    canEditDevice = false;
                }
            } else {
                canEditDevice = msoDict.getBoolean("CanEditDeviceName");
            }

        } catch (JSONException e) {
            LogService.e(logTag, "Some error occurred with canEditDeviceNameForMSO. Return true by default. Error - "+e.getMessage());
        }
        return canEditDevice;
    }

    /**
     * Works the same way as the device-name check, but for "CanChangeChannelLineup": it defaults
     * to true and only an explicit off value disables it.
     */
    public boolean canChangeChannelLineupForMSO(String msoId) {
        boolean canChangeChannelLineup = true;
        try {
            JSONObject msoDict = SupportedMSOMap.getJSONObject(msoId);
            if(Constants.isGetMSOInfoFromServer) {
                if (msoDict.getInt("CanChangeChannelLineup") != 1) {
                    canChangeChannelLineup = false;
                }
            } else {
                canChangeChannelLineup = msoDict.getBoolean("CanChangeChannelLineup");
            }

        } catch (JSONException e) {
            LogService.e(logTag, "Some error occurred with canChangeChannelLineupForMSO. Return true by default. Error - "+e.getMessage());
        }
        return canChangeChannelLineup;
    }

    /**
     * Reads an integer in both modes. Any int other than 1 returns false, while a missing id or
     * key leaves it true.
     */
    public boolean canEditAccountInfoForMSO(String msoId) {
        boolean canEditAccountInfo = true;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("CanEditAccountInfo") != 1) {
                canEditAccountInfo = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return canEditAccountInfo;
    }

    /**
     * Works like the sign-in URL, but reads "MSOTerms" and adds neither "?" nor a callback. When
     * required, only the "{locale}" placeholder is filled. It returns null if the terms aren't
     * required or a key is missing.
     */
    public String msoMSOTermsUrlByMSOIdentifier(String msoId) {
        String aboutUrl = null;

        try {
            JSONObject webAboutDict = SupportedMSOMap.getJSONObject(msoId).getJSONObject("MSOTerms");
            boolean isRequired = false;
            if(Constants.isGetMSOInfoFromServer) {
                if (webAboutDict.getInt("IsRequired") == 1) {
                    isRequired = true;
                }
            } else {
                isRequired = webAboutDict.getBoolean("IsRequired");
            }
            if (isRequired) {
                aboutUrl = webAboutDict.getString("BaseUrl");
                if (aboutUrl.length() > 0){
                    boolean isLocaleRequired = false;
                    if(Constants.isGetMSOInfoFromServer) {
                        if (webAboutDict.getInt("IsLocaleQSRequired") == 1) {
                            isLocaleRequired = true;
                        }
                    } else {
                        isLocaleRequired = webAboutDict.getBoolean("IsLocaleQSRequired");
                    }
                    if (isLocaleRequired){
                        // if the token locale is required, set the current locale from UserProfileService
                        String aboutLocale = UserProfileService.getLastLocaleLanguageISOCode();
                        aboutUrl = aboutUrl.replace("{locale}", aboutLocale);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aboutUrl;
    }

    /**
     * Same steps as the terms lookup, but reading the "MSOPrivacyPolicy" object.
     */
    public String msoMSOPrivacyPolicyUrlByMSOIdentifier(String msoId) {
        String aboutUrl = null;

        try {
            JSONObject webAboutDict = SupportedMSOMap.getJSONObject(msoId).getJSONObject("MSOPrivacyPolicy");
            boolean isRequired = false;
            if(Constants.isGetMSOInfoFromServer) {
                if (webAboutDict.getInt("IsRequired") == 1) {
                    isRequired = true;
                }
            } else {
                isRequired = webAboutDict.getBoolean("IsRequired");
            }
            if (isRequired) {
                aboutUrl = webAboutDict.getString("BaseUrl");
                if (aboutUrl.length() > 0) {
                    boolean isLocaleRequired = false;
                    if(Constants.isGetMSOInfoFromServer) {
                        if (webAboutDict.getInt("IsLocaleQSRequired") == 1) {
                            isLocaleRequired = true;
                        }
                    } else {
                        isLocaleRequired = webAboutDict.getBoolean("IsLocaleQSRequired");
                    }
                    if (isLocaleRequired) {
                        // if the token locale is required, set the current locale from UserProfileService
                        String aboutLocale = UserProfileService.getLastLocaleLanguageISOCode();
                        aboutUrl = aboutUrl.replace("{locale}", aboutLocale);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aboutUrl;
    }

    /**
     * Reads "MSOWebAbout". Unlike the terms and privacy URLs, it appends a locale query parameter
     * instead of filling a placeholder.
     */
    public String msoWebAboutUrlByMSOIdentifier(String msoId) {
        String aboutUrl = null;

        try {
            JSONObject webAboutDict = SupportedMSOMap.getJSONObject(msoId).getJSONObject("MSOWebAbout");
            boolean isRequired = false;
            if(Constants.isGetMSOInfoFromServer) {
                if (webAboutDict.getInt("IsRequired") == 1) {
                    isRequired = true;
                }
            } else {
                isRequired = webAboutDict.getBoolean("IsRequired");
            }
            if (isRequired) {
                aboutUrl = webAboutDict.getString("BaseUrl");
                if (aboutUrl.length() > 0) {

                    // Ensures a "?" precedes the query string that may be appended below. With no
                    // locale needed, the result is BaseUrl plus "?".
                    if ( ! aboutUrl.endsWith("?") ) {
                        aboutUrl = aboutUrl + "?";
                    }

                    boolean isLocaleRequired = false;
                    if(Constants.isGetMSOInfoFromServer) {
                        if (webAboutDict.getInt("IsLocaleQSRequired") == 1) {
                            isLocaleRequired = true;
                        }
                    } else {
                        isLocaleRequired = webAboutDict.getBoolean("IsLocaleQSRequired");
                    }
                    if (isLocaleRequired) {
                        // if the token locale is required, create the string with the current locale
                        String locale = UserProfileService.getCurrentSupportedLocaleString();
                        // Hyphens become underscores, so "en-US" turns into "en_US". With a
                        // BaseUrl of "A", the final URL is "A?&tgxdLocale=en_US".
                        locale = locale.replace("-", "_");
                        aboutUrl = aboutUrl + "&tgxdLocale=" + locale;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return aboutUrl;
    }

    /**
     * Returns the "HighlightColor" value as the stored string, without parsing it; null if the id
     * or key is missing.
     */
    public String getMSOBrandingColor(String msoId) {
        String colorCode = null;
        try {
            colorCode = SupportedMSOMap.getJSONObject(msoId).getString("HighlightColor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return colorCode;
    }

    /**
     * Returns the "HighlightTextColor" string as stored, or null if the id or key is missing.
     */
    public String getMSOHighlightTextColor(String msoId) {
        String colorCode = null;
        try {
            colorCode = SupportedMSOMap.getJSONObject(msoId).getString("HighlightTextColor");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return colorCode;
    }

    /**
     * Defaults to true. Only a present integer other than 1 hides the record button; a missing id
     * or key keeps it.
     */
    public boolean showRecordButtonForMSO(String msoId) {
        boolean showRecordButton = true;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("ShowRecordButton") != 1) {
                showRecordButton = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return showRecordButton;
    }

    /**
     * Defaults to true. Only a present integer other than 1 turns "ShowWatchButton" off.
     */
    public boolean showWatchButtonForMSO(String msoId) {
        boolean showWatchButton = true;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("ShowWatchButton") != 1) {
                showWatchButton = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return showWatchButton;
    }

    /**
     * Defaults to true. Only a present integer other than 1 turns "ShowModifyRecording" off.
     */
    public boolean showModifyRecordingForMSO(String msoId) {
        boolean showModifyRecording = true;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("ShowModifyRecording") != 1) {
                showModifyRecording = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return showModifyRecording;
    }

    /**
     * Defaults to true. Ads stay enabled unless "AdsEnable" is present as an integer other than 1.
     */
    public boolean isAdvertisementEnabledForMSO(String msoId){
        boolean adsEnable = true;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("AdsEnable") != 1) {
                adsEnable = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adsEnable;
    }

    /**
     * Has the opposite default to the show-flags above: it is off unless "CrashReportEnabled" is
     * exactly 1, and missing data keeps it off.
     */
    public boolean crashReportEnabledForMSO(String msoId) {
        boolean crashReportEnabled = false;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("CrashReportEnabled") == 1) {
                crashReportEnabled = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crashReportEnabled;
    }

    /**
     * Returns the stored recipient string unchanged, or null if the id or key is missing.
     */
    public String crashEmailRecipientEmailAddressForMSO(String msoId) {
        String email = null;
        try {
            email = SupportedMSOMap.getJSONObject(msoId).getString("CrashEmailRecipientEmailAddress");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Returns true only when "HideForYou" is exactly 1; missing data or any other value returns
     * false.
     */
    public boolean isForYouHiddenForMSO(String msoId) {
        boolean isForYouHidden = false;
        try {
            if (SupportedMSOMap.getJSONObject(msoId).getInt("HideForYou") == 1) {
                isForYouHidden = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isForYouHidden;
    }

}
