/*
 * Keeps the signed-in user's state in one private SharedPreferences file, reached only through
 * static methods that need initialize to have run first: session token, current and last-login
 * user, registered devices and the current device, free-browsing channel lineup, country,
 * language, favourites, environment URLs and freshness timestamps. Objects are written as strings
 * from Utils.ConvertObjectToString and read back with Utils.ConvertStringToObject, so a changed
 * object is kept only once it is written back. Private setters that take an Editor only stage a
 * value, and the public caller commits. processLoginResponse drives a login: it saves the
 * RoviUserData, schedules a silent session renewal and starts up to three follow-up tracks. Each
 * track sets a static flag when it finishes, and "login_calls_completed" is broadcast once all
 * three are set.
 */
package com.brivoto.totalguide.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoto.totalguide.BaseActivitySplashScreen;
import com.brivoto.totalguide.ChannelLineupActivity;
import com.brivoto.totalguide.HomeActivity;
import com.brivoto.totalguide.LoginCallLoaderActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.TutorialActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.MsoDetailHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.handlers.UserLogInHandler;
import com.brivoto.totalguide.handlers.ZipAssetsHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.models.RoviUserFavoritesData;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * UserProfileService will manage all user specific information.
 * Also, it will handle all operations to do with the User Profile.
 */
public class UserProfileService {

    // constants used for user related preferences
    private static final String SECURITY_TOKEN = "securityToken";
    private static final String AUTHENTICATED_USER_INFO = "authUserInfo";
    /**
     * Holds the user of the previous login; clearUserData leaves this key in place so
     * isLoggedInForFirstTime can compare the next login's user id against it.
     */
    private static final String LAST_LOGIN_USER_INFO = "lastLoginUserInfo";

    // device related preferences
    private static final String CURRENT_DEVICE = "currentDevice";
    /**
     * Used both as the key of the serialized device set and as the type suffix of its six-hour
     * fetch-time entry under USER_DATA_FETCH_TIME_STRING.
     */
    public static final String DEVICE_DETAILMODEL_SET = "deviceDetailModelSet";
    /**
     * Holds epoch milliseconds, restamped on every write of the device set; -1 marks the list as
     * never fetched.
     */
    public static final String DEVICE_DETAIL_MODEL_SET_LAST_FETCHED_TIME = "deviceDetaillLastFectchedTime";
    /**
     * Seconds, not milliseconds: isDeviceListValid divides the elapsed milliseconds by 1000 before
     * comparing, so the window is 300 seconds.
     */
    private static final int DEVICE_FETCH_INTERVAL = 5 * 60;

    // constants used for SharedPreference keys for Favorite data
    private static final String FAV_CHANNLES = "favChannels";
    private static final String FAV_PROGRAMS = "favPrograms";
    private static final String FAV_CELEBRITIES = "favCelebrities";
    private static final String FAV_TVSeries = "favTVSeries";
    private static final String OVERRIDE_SERVICE_ID = "overrideServiceId";
    private static final String OFFSET_DEVICETIME = "offsetDeviceTime";
    private static final String LAST_ENVIRONMENT = "lastenvironment";

    /**
     * FAV_SET and SERVICE_SET name no stored data; they serve only as the type suffixes passed to
     * setFetchTimeForUserData and clearFetchTimeForUserData.
     */
    private static final String FAV_SET = "favDataSet";
    private static final String SERVICE_SET = "serviceDataSet";

    // constants used for Channel Line up ID
    private static final String FREE_BROWSING_CHANNELLINEUP = "freeChannelLineUp";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String LAST_LOCALE_LANGUAGEISOCODE = "lastLocaleLanguageISOCode";

    /**
     * Suffix appended to a download URL, which gives one timestamp key per URL.
     */
    private static final String RES_DOWNLOAD_TIME_STRING = "resDownLoadTime";

    /**
     * Compared by purgeCacheIfServiceIdChanged against the current service id to decide whether
     * cached content belongs to another lineup.
     */
    private static final String LAST_SESSION_SERVICE_ID = "lastSessionServiceId";

    private static final String BASE_URL = "baseUrl";
    private static final String ADVERTISE_BASE_URL = "advertiseBaseUrl";

    /**
     * Prefix of the per-type fetch-time keys, built as prefix + "_" + type, for example
     * "userDataFetchTimeString_serviceDataSet".
     */
    private static final String USER_DATA_FETCH_TIME_STRING = "userDataFetchTimeString";

    // mso detail msos json string
    private static final String MSO_DETAIL_FILE = "msoDetails";

    // used to show message to show the user a dialog to acknowledge the
    // disclaimer agreement for the first parental control usage.
    private static boolean showParentalControlAgreement = false;

    /**
     * Completion flags for the three post-login tracks started in processLoginResponse;
     * sendCompletedNotification broadcasts only when all three are true, and
     * clearLoginChecksForCallsOnLogin resets them for each new login.
     */
    private static boolean assetsCallFinished = false;
    private static boolean msoDetailOnAutoLoginFinished = false;
    private static boolean GlobalServiceDetailsCallFinished = false;
    /**
     * Request ids returned by RequestService for post-login calls, kept so that a later login can
     * cancel them; each finish callback removes its own id.
     */
    private static HashSet<Integer> pendingPostLoginDataRequests = new HashSet<Integer>();
    private static HashSet<Integer> pendingPostLoginImageRequests = new HashSet<Integer>();
    /**
     * Starts true; the silent renewal's error path sets it to false through the synchronized
     * setter.
     */
    private static boolean userSessionUpdateSucceeded = true;

	/**
	 * Created on first use by setUserSessionTimeoutWatcher; it stays null until the first login
	 * response is processed.
	 */
	private static Handler userSessionHandler;

    /**
     * Synchronized so that a change made by the renewal callback is seen by readers on other
     * threads.
     */
    public static synchronized boolean isUserSessionUpdateSucceeded() {
        return userSessionUpdateSucceeded;
    }

    public static synchronized void setUserSessionUpdateSucceeded(boolean userSessionUpdateSucceeded) {
        UserProfileService.userSessionUpdateSucceeded = userSessionUpdateSucceeded;
    }

    // app handle for shared preferences
    private static SharedPreferences preferences;

    // method to initialize the shared preferences object. To be called ONLY once
    public static void initialize(Context context) {
        // Must run before any other method, because every accessor dereferences preferences;
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences("TotalGuidePreferences",
                Context.MODE_PRIVATE);
        // RequestService receives the stored hosts only here; the environment setters below change
        // the preference alone and do not update RequestService.
        RequestService.setHost(getEnvironmentBaseUrl());
        RequestService.setAdvertiseHost(getAdvertiseEnvironmentBaseUrl());

        // getLastLocaleLanguageISOCode may pick and persist a language on the first run, so this
        // call also fixes the initial stored language.
        Locale locale = new Locale(getLastLocaleLanguageISOCode());
        MainApplication.updateLanguage(locale);

    }

    /**
     * In-memory flag only; it is never persisted, so it is false again after each process start.
     */
    public static boolean showParentControlAgreement() {
        return showParentalControlAgreement;
    }

    public static void setShowParentalControlAgreement(boolean show) {
        showParentalControlAgreement = show;
    }

    // ==============================================================================================
    // Begin Environment
    // ==============================================================================================

    @SuppressWarnings("unchecked")
    public static String getEnvironmentBaseUrl() {
        // Falls back to the configured default when no value is stored; passing null to the setter
        // removes the key, which restores that default.
        String result = preferences.getString(BASE_URL,
                Constants.applicationConfig.getDefaultBaseUrl());
        return result;
    }

    public static void setEnvironmentBaseUrl(String baseUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        if (baseUrl == null) {
            editor.remove(BASE_URL);
        } else {
            editor.putString(BASE_URL, baseUrl);
        }
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static String getAdvertiseEnvironmentBaseUrl() {
        String result = preferences.getString(ADVERTISE_BASE_URL, Constants.applicationConfig.getDefaultBaseAdvertiseUrl());
        return result;
    }

    public static void setAdvertiseEnvironmentBaseUrl(String baseUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        if (baseUrl == null) {
            editor.remove(ADVERTISE_BASE_URL);
        } else {
            editor.putString(ADVERTISE_BASE_URL, baseUrl);
        }
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static String getOverrideServiceId() {
        // Null unless an override was stored; getServiceId consults it only when environment
        // selection is enabled.
        String result = preferences.getString(OVERRIDE_SERVICE_ID, null);
        return result;
    }

    public static void setOverrideServiceId(String serviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        if (serviceId == null) {
            editor.remove(OVERRIDE_SERVICE_ID);
        } else {
            editor.putString(OVERRIDE_SERVICE_ID, serviceId);
        }
        editor.commit();
    }

    // ==============================================================================================
    // End Environment
    // ==============================================================================================
    // ==============================================================================================
    // Begin Preference save
    // ==============================================================================================

    // save all the values which are received after authentication like user details, device details as well as service details
    public static void savePreferences(RoviUserData roviUserData) {
        // One editor stages user info, token, device set, country and lineup; it is committed
        // twice because the current-device lookup below reads the freshly staged values from
        // preferences.
        SharedPreferences.Editor Editor1 = preferences.edit();
        String countryCode = null;
        // Token and user info are staged whatever the response holds, so they replace the previous
        // login's values.
        setAuthenticatedUserInfo(Editor1, roviUserData.getAuthenticatedUserInfo());
        setSecurityToken(Editor1, roviUserData.getSessionSecurityToken());
        // Setting the device list
        if (roviUserData.isDeviceDataValid()) {
            Set<DeviceDetailModel> devicesSet = null;
            List<DeviceDetailModel> arrDevices = roviUserData.getRegisteredDeviceArray();
            // A null or empty list leaves devicesSet null; that value is still stored, and the
            // current-device refresh below is skipped.
            if ((arrDevices != null) && (!arrDevices.isEmpty())) {
                // TreeSet orders devices by their compareTo, the same order
                // getCurrentDeviceDetailModel sorts by when it picks a default device.
                devicesSet = new TreeSet<DeviceDetailModel>(arrDevices);
            }
            setDeviceDetailModelSet(Editor1, devicesSet);
            // Stamps the six-hour device fetch time through its own editor, which commits
            // separately from Editor1.
            setFetchTimeForUserData(DEVICE_DETAILMODEL_SET);
            // This commit must come before getCurrentDeviceDetailModel, which reads the device set
            // and authenticated user straight from preferences; without it the lookup would see
            // the previous login's data.
            Editor1.commit();
            DeviceDetailModel currentDeviceObj;
            // Also, update the information of the current device, if exists
            if ((null != devicesSet) && (!devicesSet.isEmpty())) {
                // May itself choose and persist a default device when the stored one no longer
                // qualifies.
                currentDeviceObj = getCurrentDeviceDetailModel();
                if (null != currentDeviceObj) {
                    for (DeviceDetailModel device : devicesSet) {
                        // equals finds the stored current device in the fresh list; saving the
                        // fresh copy carries any lineup or country the server has updated.
                        if (device.equals(currentDeviceObj)) {
                            setCurrentDeviceDetailModel(device);
                            // Also, get and save the countryCode of this current device
                            countryCode = device.getDeviceCountryCode();
                            setCountryCode(Editor1, countryCode);
                        }
                    }
                }
            }
        }
        // Setting the Free browsing channel lineup
        if (roviUserData.isServiceDataValid()) {
            // A country taken from the current device wins; the response's own country is used
            // only when no device supplied one.
            setFreeBrowsingChannelLineUp(Editor1, roviUserData.getDefaultChannelLineUp());
            if (Utils.isEmpty(countryCode)) {
                // get and save the countryCode
                countryCode = roviUserData.getCountryCode();
                setCountryCode(Editor1, countryCode);
            }
            setFetchTimeForUserData(SERVICE_SET);
        } else if (roviUserData.isServiceDataFetched()) {
            // Service data was fetched but is not valid: the free lineup is cleared, and the
            // country too unless a device set it, and the service fetch time is not restamped.
            setFreeBrowsingChannelLineUp(Editor1, null);
            if (Utils.isEmpty(countryCode)) {
                setCountryCode(Editor1, null);
            }
        }

        // Done with saving all user details
        Editor1.commit();
    }

    // save the favorites data into the UserProfileService
    public static void saveFavorites(RoviUserFavoritesData roviFavorites) {
        // All four favourite lists are replaced by what the response holds rather than merged, and
        // the FAV_SET fetch time is stamped through a separate commit.
        SharedPreferences.Editor Editor1 = preferences.edit();
        // setting favorites channel
        setFavChannels(Editor1, roviFavorites.getFavChannelArray());
        // setting favorites programs
        setFavPrograms(Editor1, roviFavorites.getFavPrograms());
        // setting favorites celebrities
        setFavCelebrities(Editor1, roviFavorites.getFavCelebrities());
        // setting favorites TV Series
        setFavTVSeries(Editor1, roviFavorites.getFavTVSeries());
        // Done with saving all Favorites
        setFetchTimeForUserData(FAV_SET);
        Editor1.commit();
    }

    // verifies if any favorite data is present in the UserProfileService
    public static boolean isFavDataPresent() {

        // Favourite channels are not counted; only programs, TV series and celebrities decide the
        // result, and each getter returns an empty set when its key is absent.
        if (getFavPrograms().size() > 0 || getFavTVSeries().size() > 0 || getFavCelebrities().size() > 0) {
            // return true is there are some programs or celebrities or TvSeries present in favorites
            return true;

        }
        return false;
    }

    // ==============================================================================================
    // End Preference save
    // ==============================================================================================

    public static void clearUserData() {
        // The pending silent renewal is cancelled first so that it cannot log in again and store a
        // new token after the user data is cleared.
        if (userSessionHandler != null) {
        	userSessionHandler.removeCallbacks(userSessionExpireRunnable);
		}
        // Only session, device, favourite, lineup and country data are cleared; last-login user,
        // environment URLs, language, MSO details and the time offset are left untouched.
        SharedPreferences.Editor Editor1 = preferences.edit();
        setAuthenticatedUserInfo(Editor1, null);
        setSecurityToken(Editor1, null);

        // Setting the device list
        setDeviceDetailModelSet(Editor1, null);
        // This call uses its own editor and commits at once, before Editor1 commits.
        setCurrentDeviceDetailModel(null);
        // Fetch times set to -1 make fetchDevices and fetchService report that a fetch is due.
        clearFetchTimeForUserData(DEVICE_DETAILMODEL_SET);
        // Setting the favorites channel
        setFavChannels(Editor1, null);
        // Setting the favorites programs
        setFavPrograms(Editor1, null);
        // Setting the favorites celebrities
        setFavCelebrities(Editor1, null);
        // Setting the Free browsing channel lineup
        setFreeBrowsingChannelLineUp(Editor1, null);
        // reset CountryCode
        setCountryCode(Editor1, null);

        setFavTVSeries(Editor1, null);
        clearFetchTimeForUserData(FAV_SET);
        clearFetchTimeForUserData(SERVICE_SET);
        Editor1.commit();
        // Must run after Editor1's commit: setDeviceDetailModelSet staged a fresh timestamp on
        // Editor1, which would otherwise overwrite this -1 and keep the five-minute window open.
        clearLastFetchedDeviceListTimeDetails();
    }

    public static boolean isCurrentChannelLineUpValid() {
        ChannelLineup curChannelLineup = getCurrentChannelLineUp();
        AuthenticatedUserInfo authUserInfo = getAuthenticatedUserInfo();
        boolean isValid = false;
        // Requires a lineup with a non-empty service id whose MSO id matches the authenticated
        // user's MSO, ignoring case; the MSO check reads the stored user, so it needs
        // authenticated info to be present.
        if (curChannelLineup != null && !Utils.isEmpty(curChannelLineup.getServiceId())
                && curChannelLineup.getMSOId().equalsIgnoreCase(authUserInfo.getMsoInfo().getMsoIdentifier())) {
            isValid = true;
        }
        return isValid;
    }

    public static String getProviderId() {
        return "2";
    }

    // This method is used to get the ServiceId of the current ChannelLineUp / Session
    // It is used in various methods and is essential for all the EPG data retrievals.
    public static String getServiceId() {
        String serviceIdStr = null;

        // The override applies only when environment selection is enabled; an absent or empty
        // override falls back to the current lineup's service id, which may still be null.
        if (Constants.applicationConfig.enableEnvironmentSelection()) {
            // To be used for testing purpose, i.e., if there is any ServiceId overridden
            serviceIdStr = getOverrideServiceId();
        }
        if (Utils.isEmpty(serviceIdStr)) {
            ChannelLineup culModel = getCurrentChannelLineUp();
            if (culModel != null) {
                serviceIdStr = culModel.getServiceId();
            }
        }
        return serviceIdStr;
    }

    public static void saveServiceIdOfCurrentSession() {
        // Only a non-null id is saved, so with no lineup the previous session's id stays stored.
        String serviceIdStr = getServiceId();
        if (serviceIdStr != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(LAST_SESSION_SERVICE_ID, serviceIdStr);
            editor.commit();
        }
    }

    // Returns the ServiceId saved for the last session,
    // used to purge the cache when the ServiceId changes.
    @SuppressWarnings("unchecked")
    public static String getServiceIdOfLastSession() {
        String result = preferences.getString(LAST_SESSION_SERVICE_ID, null);
        return result;
    }

    public static String getServiceName() {
        String serviceNameStr = "";
        ChannelLineup culModel = getCurrentChannelLineUp();
        serviceNameStr = culModel.getServiceName();
        return serviceNameStr;
    }

    @SuppressWarnings("unchecked")
    public static String getSecurityToken() {
        String strObj = preferences.getString(SECURITY_TOKEN, null);
        return strObj;
    }

    /**
     * Only stages the token on the caller's editor; the caller commits.
     */
    private static void setSecurityToken(SharedPreferences.Editor editor, String token) {
        editor.putString(SECURITY_TOKEN, token);
    }

    public static ChannelLineup getCurrentChannelLineUp() {
        DeviceDetailModel ddmModel;
        ChannelLineup result;
        // A current device's lineup takes precedence; the free-browsing lineup is used only when
        // no device qualifies.
        ddmModel = getCurrentDeviceDetailModel();
        if (null != ddmModel) {
            result = ddmModel.getChannelLineUpInfo();
        } else {
            result = getFreeBrowsingChannelLineUp();
        }
        return result;
    }

    /**
     * Although a getter, it may write: when the stored current device is absent, no longer in the
     * set, lacks a lineup or MSO id, or belongs to another MSO than the authenticated user, a
     * replacement is chosen and persisted.
     */
    @SuppressWarnings("unchecked")
    public static DeviceDetailModel getCurrentDeviceDetailModel() {

        Set<DeviceDetailModel> devicesSet;
        DeviceDetailModel currentDevice = null;
        String currentDeviceStr;
        List<DeviceDetailModel> devicesList;

        devicesSet = getDeviceDetailModelSet();

        AuthenticatedUserInfo authUserInfo = getAuthenticatedUserInfo();

        // With no stored devices it returns null and leaves CURRENT_DEVICE untouched.
        if ((null != devicesSet) && (!devicesSet.isEmpty())) {
            currentDeviceStr = preferences.getString(CURRENT_DEVICE, null);
            if (null != currentDeviceStr) {
                currentDevice = (DeviceDetailModel) Utils.ConvertStringToObject(currentDeviceStr);
            }
            // The MSO comparisons read the authenticated user's MSO identifier, so authenticated
            // info must be stored whenever a device set is.
            if (currentDevice == null || !devicesSet.contains(currentDevice) ||
                    (currentDevice.getChannelLineUpInfo() == null) || (Utils.isEmpty(currentDevice.getChannelLineUpInfo().getMSOId())) ||
                    !authUserInfo.getMsoInfo().getMsoIdentifier().equalsIgnoreCase(currentDevice.getChannelLineUpInfo().getMSOId())) {
                // select the first-one as the current device
                devicesList = new ArrayList<DeviceDetailModel>(devicesSet);
                // Example: sorted devices D1, D2 and D3 where only D2's lineup matches the user's
                // MSO: D1 is taken first and then replaced by D2; if none matches, D1 stays.
                Collections.sort(devicesList);
                currentDevice = devicesList.get(0);
                // also, change the MSO match if exists
                for (DeviceDetailModel eachDevice : devicesList) {
                    if (eachDevice.getChannelLineUpInfo() != null && (!Utils.isEmpty(eachDevice.getChannelLineUpInfo().getMSOId())) &&
                            eachDevice.getChannelLineUpInfo().getMSOId().equalsIgnoreCase(authUserInfo.getMsoInfo().getMsoIdentifier())) {
                        currentDevice = eachDevice;
                        break;
                    }
                }
                // Persisting the choice lets later calls return it directly without selecting
                // again.
                setCurrentDeviceDetailModel(currentDevice);
            }
        }
        return currentDevice;
    }

    public static void setCurrentDeviceDetailModel(DeviceDetailModel obj) {
        String deviceStr;
        Editor editor;
        Set<DeviceDetailModel> devicesSet;

        if (null != obj) {
            devicesSet = getDeviceDetailModelSet();
            // A device that is not in the stored set is ignored without any write, so add it to
            // the set first; null clears the current device.
            if ((null != devicesSet) && (devicesSet.contains(obj))) {
                deviceStr = Utils.ConvertObjectToString(obj);
                editor = preferences.edit();
                editor.putString(CURRENT_DEVICE, deviceStr);
                editor.commit();
            }
        } else {
            editor = preferences.edit();
            editor.remove(CURRENT_DEVICE);
            editor.commit();
        }
    }

    // This method is used to update the Channel line up information
    // for the currently active device.
    public static void updateCurrentActiveChannelLineUp(String countryCode, ChannelLineup aChannelLineUp) {

        DeviceDetailModel currentDevice = null;
        Editor editor;

        // A null lineup is ignored entirely.
        if (aChannelLineUp != null) {
            // First check if there is an active device.
            currentDevice = getCurrentDeviceDetailModel();
            // Depending on the active device, take action
            if (null != currentDevice) {
                // active device exists. So, update the channel lineup information.
                removeDeviceDetailModel(currentDevice);
                // The old entry was removed just above because the set holds serialized copies and
                // Set.add keeps an existing equal element; mutating and then re-adding replaces
                // it, and both writes restamp the device-list fetch time.
                currentDevice.setChannelLineUpInfo(aChannelLineUp);
                addDeviceDetailModel(currentDevice);
                // Rewritten because CURRENT_DEVICE holds its own serialized copy, which still
                // carries the old lineup.
                setCurrentDeviceDetailModel(currentDevice);
            } else {
                // NO active device. So, update the Free-Browsing channel line up
                editor = preferences.edit();
                // The free-browsing path also records the country that came with the lineup.
                setCountryCode(editor, countryCode);
                setFreeBrowsingChannelLineUp(editor, aChannelLineUp);
                editor.commit();
                // Read before getLastLocaleLanguageISOCode, which may choose and persist a
                // different language; when the two differ, the language has changed and cached
                // content is invalidated.
                String savedLanguage = preferences.getString(LAST_LOCALE_LANGUAGEISOCODE, null);
                if (!getLastLocaleLanguageISOCode().equalsIgnoreCase(savedLanguage)) {
                    MainApplication.invalidateCache();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static ChannelLineup getFreeBrowsingChannelLineUp() {
        ChannelLineup result = null;
        // Null when no free lineup is stored.
        String strObj = preferences.getString(FREE_BROWSING_CHANNELLINEUP, null);
        if (null != strObj) {
            result = (ChannelLineup) Utils.ConvertStringToObject(strObj);
        }
        return result;
    }

    private static void setFreeBrowsingChannelLineUp(SharedPreferences.Editor editor, ChannelLineup defaultLineUp) {
        String defaultLineUpStr;
        defaultLineUpStr = Utils.ConvertObjectToString(defaultLineUp);
        editor.putString(FREE_BROWSING_CHANNELLINEUP, defaultLineUpStr);
    }

    @SuppressWarnings("unchecked")
    public static String getCountryCode() {
        String result = preferences.getString(COUNTRY_CODE, null);
        return result;
    }

    /**
     * Staging variant for callers that batch several writes; the public overload below commits on
     * its own.
     */
    private static void setCountryCode(SharedPreferences.Editor editor, String countryCode) {
        editor.putString(COUNTRY_CODE, countryCode);
    }

    public static void setCountryCode(String countryCode) {
        SharedPreferences.Editor editor = preferences.edit();
        setCountryCode(editor, countryCode);
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static AuthenticatedUserInfo getLastLoginAuthenticatedUserInfo() {
        AuthenticatedUserInfo authUserInfo = null;
        String strObj = preferences.getString(LAST_LOGIN_USER_INFO, null);
        if (strObj != null) {
            authUserInfo = (AuthenticatedUserInfo) Utils.ConvertStringToObject(strObj);
        }
        return authUserInfo;
    }

    /**
     * Copies whatever authenticated info is stored at this moment, so it must run after the new
     * login has been saved.
     */
    public static void setLastLoginAuthenticatedUserInfo() {
        SharedPreferences.Editor editor = preferences.edit();
        String authUserInfoStr = Utils.ConvertObjectToString(getAuthenticatedUserInfo());
        editor.putString(LAST_LOGIN_USER_INFO, authUserInfoStr);
        editor.commit();
    }

    /**
     * Has a side effect: the current user is recorded as the last login before returning, so a
     * second call for the same user returns false. It returns true when no user is stored, when no
     * previous login exists, or when the user ids differ; for example, previous id A and current
     * id B gives true, and a repeat call then gives false.
     */
    public static boolean isLoggedInForFirstTime() {
        AuthenticatedUserInfo authUserInfo = UserProfileService.getAuthenticatedUserInfo();
        // Read before setLastLoginAuthenticatedUserInfo overwrites it below.
        AuthenticatedUserInfo lastAuthUserInfo = UserProfileService.getLastLoginAuthenticatedUserInfo();
        if (authUserInfo != null) {
            setLastLoginAuthenticatedUserInfo();
            if (lastAuthUserInfo != null) {
                if (authUserInfo.getRoviCredential().getUserId().equals(lastAuthUserInfo.getRoviCredential().getUserId())) {
                    // A new login has not happened
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public static AuthenticatedUserInfo getAuthenticatedUserInfo() {
        AuthenticatedUserInfo authUserInfo = null;
        String strObj = preferences.getString(AUTHENTICATED_USER_INFO, null);
        if (strObj != null) {
            authUserInfo = (AuthenticatedUserInfo) Utils.ConvertStringToObject(strObj);
        }
        return authUserInfo;
    }

    /**
     * Only stages the value on the caller's editor; saveAuthenticatedUserInfo is the form that
     * commits.
     */
    public static void setAuthenticatedUserInfo(SharedPreferences.Editor editor, AuthenticatedUserInfo authUserInfo) {
        String authUserInfoStr = Utils.ConvertObjectToString(authUserInfo);
        editor.putString(AUTHENTICATED_USER_INFO, authUserInfoStr);
    }

    public static void saveAuthenticatedUserInfo(AuthenticatedUserInfo authUserInfo) {
        SharedPreferences.Editor editor = preferences.edit();
        String authUserInfoStr = Utils.ConvertObjectToString(authUserInfo);
        editor.putString(AUTHENTICATED_USER_INFO, authUserInfoStr);
        editor.commit();
    }

    private static void clearLastFetchedDeviceListTimeDetails() {
        // -1 is the sentinel that isDeviceListValid treats as never fetched.
        long fetchTime = -1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(DEVICE_DETAIL_MODEL_SET_LAST_FETCHED_TIME, fetchTime);
        editor.commit();
    }

    // Checks whether the device detail model was fetched less than 5 minutes ago;
    // returns true if so, else false
    public static boolean isDeviceListValid() {
        long fetchTime = -1;
        boolean isValid = false;
        try {
            long lastFecthedDate = preferences.getLong(DEVICE_DETAIL_MODEL_SET_LAST_FETCHED_TIME, -1);
            // The sentinel -1 means nothing was fetched, which counts as invalid.
            if (fetchTime == lastFecthedDate) {
                LogService.i("UserProfileService", "isDeviceListValid lastFecthedDateString is null");
            } else {
                Date currentDate = DateTimeUtility.utcNow();
                // Elapsed time in whole seconds. Example: stamped at 1000000 ms and now 1120000 ms
                // gives 120, so the list is valid; now 1300000 ms gives 300, which is not below
                // the interval.
                long difference = (currentDate.getTime() - lastFecthedDate) / 1000;
                // Both bounds are strict, so a difference of 0 seconds or a stamp later than the
                // current time also counts as invalid; any exception leaves the result false.
                if ((0 < difference) && (difference < DEVICE_FETCH_INTERVAL)) {
                    isValid = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    @SuppressWarnings("unchecked")
    public static Set<DeviceDetailModel> getDeviceDetailModelSet() {
        Set<DeviceDetailModel> result = null;
        // Returns null, not an empty set, when nothing is stored; the callers check for both.
        String strObj = preferences.getString(DEVICE_DETAILMODEL_SET, null);
        if (null != strObj) {
            result = (Set<DeviceDetailModel>) Utils.ConvertStringToObject(strObj);
        }
        return result;
    }

    /**
     * Replaces the whole set and restamps its five-minute timestamp, but leaves the six-hour
     * device fetch time and CURRENT_DEVICE as they are.
     */
    public static void setDeviceList(Set<DeviceDetailModel> deviceDetailModelSet) {
        SharedPreferences.Editor editor = preferences.edit();
        setDeviceDetailModelSet(editor, deviceDetailModelSet);
        editor.commit();
    }

    /**
     * Every write of the set, including a null one, restamps
     * DEVICE_DETAIL_MODEL_SET_LAST_FETCHED_TIME with the current UTC milliseconds, which restarts
     * the 300-second validity window.
     */
    private static void setDeviceDetailModelSet(SharedPreferences.Editor editor, Set<DeviceDetailModel> deviceDetailModelSet) {
        String deviceDetailModelSetStr;
        deviceDetailModelSetStr = Utils.ConvertObjectToString(deviceDetailModelSet);
        editor.putString(DEVICE_DETAILMODEL_SET, deviceDetailModelSetStr);
        editor.putLong(DEVICE_DETAIL_MODEL_SET_LAST_FETCHED_TIME, DateTimeUtility.utcNow().getTime());
    }

    public static void addDeviceDetailModel(DeviceDetailModel deviceObj) {
        boolean didAdd;
        Editor editor;
        if (null != deviceObj) {
            Set<DeviceDetailModel> currentDeviceSet = getDeviceDetailModelSet();
            if (null == currentDeviceSet) {
                currentDeviceSet = new TreeSet<DeviceDetailModel>();
            }
            // Nothing is written when an equal device is already present, so the stored copy is
            // kept; call removeDeviceDetailModel first to update one.
            didAdd = currentDeviceSet.add(deviceObj);
            if (didAdd) {
                editor = preferences.edit();
                setDeviceDetailModelSet(editor, currentDeviceSet);
                editor.commit();
            }
        }
    }

    public static void removeDeviceDetailModel(DeviceDetailModel deviceObj) {
        boolean didRemove;
        Editor editor;
        Set<DeviceDetailModel> currentDeviceSet;

        if (null != deviceObj) {
            currentDeviceSet = getDeviceDetailModelSet();
            if ((null != currentDeviceSet) && (!currentDeviceSet.isEmpty())) {
                // An absent device or an empty set leaves preferences untouched, including the
                // fetch timestamp.
                didRemove = currentDeviceSet.remove(deviceObj);
                if (didRemove) {
                    editor = preferences.edit();
                    setDeviceDetailModelSet(editor, currentDeviceSet);
                    editor.commit();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ChannelUniqueIdentifierInfo> getFavChannels() {
        // Empty list when nothing is stored, otherwise the deserialized list.
        List<ChannelUniqueIdentifierInfo> result = new ArrayList<ChannelUniqueIdentifierInfo>();
        String strObj = preferences.getString(FAV_CHANNLES, null);
        if (null != strObj) {
            result = (List<ChannelUniqueIdentifierInfo>) Utils.ConvertStringToObject(strObj);
        }
        return result;
    }

    private static void setFavChannels(SharedPreferences.Editor editor,
                                       List<ChannelUniqueIdentifierInfo> favChannels) {
        String favChannelsStr;
        favChannelsStr = Utils.ConvertObjectToString(favChannels);
        editor.putString(FAV_CHANNLES, favChannelsStr);
    }

    public static void addFavChannelObject(ChannelUniqueIdentifierInfo channelObj) {
        Editor editor;
        List<ChannelUniqueIdentifierInfo> currentFavList;
        if (null != channelObj) {
            currentFavList = getFavChannels();
            if (null == currentFavList) {
                currentFavList = new ArrayList<ChannelUniqueIdentifierInfo>();
            }
            // Duplicates are skipped by the element's equals, and new channels are appended at the
            // end of the list.
            if (!currentFavList.contains(channelObj)) {
                currentFavList.add(channelObj);
                editor = preferences.edit();
                setFavChannels(editor, currentFavList);
                editor.commit();
            }
        }
    }

    public static void removeFavChannelObject(ChannelUniqueIdentifierInfo channelObj) {
        Editor editor;
        List<ChannelUniqueIdentifierInfo> currentFavList;
        if (null != channelObj) {
            currentFavList = getFavChannels();
            if (null == currentFavList) {
                currentFavList = new ArrayList<ChannelUniqueIdentifierInfo>();
            }
            // Removes the first equal entry; nothing is written when the channel is not in the
            // list.
            if (currentFavList.contains(channelObj)) {
                currentFavList.remove(channelObj);
                editor = preferences.edit();
                setFavChannels(editor, currentFavList);
                editor.commit();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getFavPrograms() {
        Set<String> result;
        String strObj;
        // Returns a new empty HashSet when the key is absent; changes to the returned set are kept
        // only when written back through the add or remove methods.
        strObj = preferences.getString(FAV_PROGRAMS, null);
        if (null != strObj) {
            result = (Set<String>) Utils.ConvertStringToObject(strObj);
        } else {
            result = new HashSet<String>();
        }
        return result;
    }

    private static void setFavPrograms(SharedPreferences.Editor editor, Set<String> favPrograms) {
        String favProgramsStr;
        favProgramsStr = Utils.ConvertObjectToString(favPrograms);
        editor.putString(FAV_PROGRAMS, favProgramsStr);
    }

    public static void addFavPrograms(Set<String> identiferSet) {
        boolean didAdd;
        Editor editor;
        Set<String> currentFavSet;
        // Null or empty input does nothing, and addAll is true only when at least one new id was
        // added, so repeated ids cause no write. Example: stored {a, b} plus {b, c} stores {a, b,
        // c}; adding {a} again writes nothing.
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavPrograms();
            if (null == currentFavSet) {
                currentFavSet = new TreeSet<String>();
            }
            didAdd = currentFavSet.addAll(identiferSet);
            if (didAdd) {
                editor = preferences.edit();
                setFavPrograms(editor, currentFavSet);
                editor.commit();
            }
        }
    }

    public static void removeFavPrograms(Set<String> identiferSet) {
        boolean didRemove;
        Editor editor;
        Set<String> currentFavSet;
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavPrograms();
            if (null != currentFavSet) {
                didRemove = currentFavSet.removeAll(identiferSet);
                if (didRemove) {
                    // An emptied set is passed on as null instead of as an empty set.
                    if (currentFavSet.isEmpty()) {
                        currentFavSet = null;
                    }
                    editor = preferences.edit();
                    setFavPrograms(editor, currentFavSet);
                    editor.commit();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getFavCelebrities() {
        Set<String> result;
        String strObj;
        strObj = preferences.getString(FAV_CELEBRITIES, null);
        if (null != strObj) {
            result = (Set<String>) Utils.ConvertStringToObject(strObj);
        } else {
            result = new HashSet<String>();
        }
        return result;
    }

    private static void setFavCelebrities(SharedPreferences.Editor editor, Set<String> favCelebrities) {
        String favCelebritiesStr;
        favCelebritiesStr = Utils.ConvertObjectToString(favCelebrities);
        editor.putString(FAV_CELEBRITIES, favCelebritiesStr);
    }

    public static void addFavCelebrities(Set<String> identiferSet) {
        boolean didAdd;
        Editor editor;
        Set<String> currentFavSet;
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavCelebrities();
            if (null == currentFavSet) {
                currentFavSet = new TreeSet<String>();
            }
            // Same merge rule as for programs: no write unless at least one new id is added.
            didAdd = currentFavSet.addAll(identiferSet);
            if (didAdd) {
                editor = preferences.edit();
                setFavCelebrities(editor, currentFavSet);
                editor.commit();
            }
        }
    }

    public static void removeFavCelebrities(Set<String> identiferSet) {
        boolean didRemove;
        Editor editor;
        Set<String> currentFavSet;
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavCelebrities();
            if (null != currentFavSet) {
                didRemove = currentFavSet.removeAll(identiferSet);
                if (didRemove) {
                    // As for programs, an emptied set is written as null.
                    if (currentFavSet.isEmpty()) {
                        currentFavSet = null;
                    }
                    editor = preferences.edit();
                    setFavCelebrities(editor, currentFavSet);
                    editor.commit();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getFavTVSeries() {
        Set<String> result;
        String strObj;
        strObj = preferences.getString(FAV_TVSeries, null);
        if (null != strObj) {
            result = (Set<String>) Utils.ConvertStringToObject(strObj);
        } else {
            result = new HashSet<String>();
        }
        return result;
    }

    private static void setFavTVSeries(SharedPreferences.Editor editor, Set<String> favTVSeries) {
        String favTVSeriesStr;
        favTVSeriesStr = Utils.ConvertObjectToString(favTVSeries);
        editor.putString(FAV_TVSeries, favTVSeriesStr);
    }

    public static void addFavTVSeries(Set<String> identiferSet) {
        boolean didAdd;
        Editor editor;
        Set<String> currentFavSet;
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavTVSeries();
            if (null == currentFavSet) {
                currentFavSet = new TreeSet<String>();
            }
            // Same merge rule as for programs and celebrities.
            didAdd = currentFavSet.addAll(identiferSet);
            if (didAdd) {
                editor = preferences.edit();
                setFavTVSeries(editor, currentFavSet);
                editor.commit();
            }
        }
    }

    public static void removeFavTVSeries(Set<String> identiferSet) {
        boolean didRemove;
        Editor editor;
        Set<String> currentFavSet;
        if ((null != identiferSet) && (!identiferSet.isEmpty())) {
            currentFavSet = getFavTVSeries();
            if (null != currentFavSet) {
                didRemove = currentFavSet.removeAll(identiferSet);
                if (didRemove) {
                    // As for programs, an emptied set is written as null.
                    if (currentFavSet.isEmpty()) {
                        currentFavSet = null;
                    }
                    editor = preferences.edit();
                    setFavTVSeries(editor, currentFavSet);
                    editor.commit();
                }
            }
        }
    }

    public static long getOffsetDeviceDateTimeUtc() {
        // 0 when nothing was ever stored.
        return preferences.getLong(OFFSET_DEVICETIME, 0);
    }

    public static void setOffsetDeviceDateTimeUtc(long offsetTime) {
		Editor editor = preferences.edit();
        editor.putLong(OFFSET_DEVICETIME, offsetTime);
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static String getLastEnvironment() {
        String result = preferences.getString(LAST_ENVIRONMENT, null);
        return result;
    }

    public static void setLastEnvironment(String environment) {
        SharedPreferences.Editor editor = preferences.edit();
        // null removes the key, so the getter returns null again.
        if (environment == null) {
            editor.remove(LAST_ENVIRONMENT);
        } else {
            editor.putString(LAST_ENVIRONMENT, environment);
        }
        editor.commit();
    }


    // This method returns the list of the languages supported by the application
    public static List<String> getApplicationSupportedLanguages(){
        return Constants.applicationConfig.getApplicationSupportedLanguages();
    }

    /**
     * This method returns the current locale string in the form language-country.
     *
     * @return Locale string
     */
    public static String getCurrentLocaleString(){

        String localeStr = null;
        // Any exception, including a null locale from both lookups, is logged and makes the method
        // return null.
        try {
            String languageCode = getCurrentLanguageCode();
            String countryCode = SupportedMSOHelper.getInstance().getSelectedCountryCode();
            String msoId = SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier();

            // Tries the exact country and language first, then the MSO's default for that country.
            // Example: a locale with language fr and country CA gives "fr-CA".
            Locale locale = SupportedMSOHelper.getInstance().getMSOLocaleForCountryAndLanguage(msoId, countryCode, languageCode);
            if (locale == null) {
                locale = SupportedMSOHelper.getInstance().getMSODefaultLocaleForCountry(msoId, countryCode);
            }

            localeStr = locale.getLanguage() + "-" + locale.getCountry();
        } catch (Exception e){
            LogService.v("ERROR", "Current locale string error.");
            e.printStackTrace();
        }
        return localeStr;
    }

    /**
     * This method returns the Current Language Code.
     *
     * @return Language Code
     */
    public static String getCurrentLanguageCode(){

        String result;

        // Same value as getLastLocaleLanguageISOCode, including the writes that call may make.
        result = getLastLocaleLanguageISOCode();
        return result;
    }

    /**
     * This method returns the Current Language Code.
     *
     * @return Language Code
     */
    public static String getLastLocaleLanguageISOCode(){

        String result;
        result = preferences.getString(LAST_LOCALE_LANGUAGEISOCODE, null);
         // First run: take the device language, fall back to the first supported language when it
         // is not listed, and persist the result so later calls skip this step. Example: a device
         // language missing from the list yields the list's first entry.
         if (result == null) {
            Locale locale = MainApplication.getContext().getResources().getConfiguration().locale;
            result = locale.getLanguage();
            if(!isSupportedLanguageISOCode(result)){
                result = getApplicationSupportedLanguages().get(0);
            }
            setLastLocaleLanguageISOCode(result);
        }

        // When logged in, fall back to the MSO's default language for the selected country
        // if the current language is not supported there
        AuthenticatedUserInfo userInfo = UserProfileService.getAuthenticatedUserInfo();
        // While a user is signed in, a language the MSO does not offer for the selected country is
        // replaced by that MSO's default language for the country and stored.
        if (userInfo != null) {
            String countryCode = SupportedMSOHelper.getInstance().getSelectedCountryCode();
            Locale locale = SupportedMSOHelper.getInstance().getMSOLocaleForCountryAndLanguage(userInfo.getMsoInfo().getMsoIdentifier(), countryCode, result);
            if (locale == null) {
                result = SupportedMSOHelper.getInstance().getMSODefaultLocaleForCountry(userInfo.getMsoInfo().getMsoIdentifier(), countryCode).getLanguage();
                setLastLocaleLanguageISOCode(result);
            }
        }
        return result;
    }

    /**
     * This method sets the Current Language Code.
     * @param languageCode
     */
    public static void setLastLocaleLanguageISOCode(String languageCode){
        SharedPreferences.Editor editor = preferences.edit();
        // null removes the key, so the next read recomputes the language from the device locale.
        if (languageCode == null) {
            editor.remove(LAST_LOCALE_LANGUAGEISOCODE);
        } else {
            editor.putString(LAST_LOCALE_LANGUAGEISOCODE, languageCode);
        }
        editor.commit();
    }

    /**
     * This method verify if the Language Code is supported language.
     *
     * @param languageCode
     * @return boolean
     */
    public static boolean isSupportedLanguageISOCode(String languageCode){
        boolean found = false;
        for (String code : UserProfileService.getApplicationSupportedLanguages()) {
            // Exact, case-sensitive match against the configured list.
            if (code.equals(languageCode))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    public static String getCurrentSupportedLocaleString() {
        // Case-insensitive mapping: fr gives fr-CA, es gives es-MX, and anything else, null
        // included, gives en-US.
        String localeString = "en-US";
        String languageISOCode = UserProfileService.getCurrentLanguageCode();
        if (languageISOCode != null) {
            if (languageISOCode.compareToIgnoreCase("fr") == 0) {
                localeString = "fr-CA";
            } else if (languageISOCode.compareToIgnoreCase("es") == 0) {
                localeString = "es-MX";
            }
        }

        return localeString;
    }

    // true when the given url was never downloaded or was downloaded at least 3 days ago
    public static boolean isNotDownloadedForThreeDays(String urlStr) {
        String checkDateString = urlStr + RES_DOWNLOAD_TIME_STRING;
        long lastDownLoadTime = preferences.getLong(checkDateString, -1);
        // True when no time is stored (-1) or when at least 259200000 ms, three days, have passed.
        // Example: downloaded two days ago gives 172800000 ms, which is below the limit, so false.
        return lastDownLoadTime == -1 || ((System.currentTimeMillis() - lastDownLoadTime) >= 259200000L);
    }

    public static void setDownLoadTime(String urlStr) {
        String checkDateString = urlStr + RES_DOWNLOAD_TIME_STRING;
        SharedPreferences.Editor editor = preferences.edit();
        // Stores device clock time, the same clock the check above compares against.
        editor.putLong(checkDateString, System.currentTimeMillis());
        editor.commit();
    }

    private static void cancelPendingPostLoginRequests() {
        // Cancels every id recorded by earlier logins; the sets are not emptied here, because ids
        // leave them only through the finish callbacks.
        Iterator<Integer> iterator = pendingPostLoginDataRequests.iterator();
        while (iterator.hasNext()) {
            Integer rid = iterator.next();
            RequestService.cancelDataRequestById(rid);
        }
        iterator = pendingPostLoginImageRequests.iterator();
        while (iterator.hasNext()) {
            Integer rid = iterator.next();
            RequestService.cancelImageRequestById(rid);
        }
    }

    public static void setFetchTimeForUserData(String type) {
        // Stamps prefix_type with the current device time and commits at once, independent of any
        // editor the caller holds.
        String key = USER_DATA_FETCH_TIME_STRING + "_" + type;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.commit();
    }

    public static void clearFetchTimeForUserData(String type) {
        String key = USER_DATA_FETCH_TIME_STRING + "_" + type;
        SharedPreferences.Editor editor = preferences.edit();
        // -1 is the never-fetched sentinel read by fetchService and fetchDevices.
        editor.putLong(key, -1);
        editor.commit();
    }

    // true when the service data was never fetched or is at least 6 hours old
    public static boolean fetchService() {
        // 21600000 ms is six hours. Example: fetched five hours ago (18000000 ms) gives false, so
        // no fetch is needed; seven hours ago gives true.
        String key = USER_DATA_FETCH_TIME_STRING + "_" + SERVICE_SET;
        long lastFetchTime = preferences.getLong(key, -1);
        return lastFetchTime == -1 ||
                ((System.currentTimeMillis() - lastFetchTime) >= 21600000L);
    }

    // true when the device data was never fetched or is at least 6 hours old
    public static boolean fetchDevices() {
        // Same six-hour rule, keyed by DEVICE_DETAILMODEL_SET; savePreferences stamps it and
        // clearUserData resets it.
        String key = USER_DATA_FETCH_TIME_STRING + "_" + DEVICE_DETAILMODEL_SET;
        long lastFetchTime = preferences.getLong(key, -1);
        return lastFetchTime == -1 ||
                ((System.currentTimeMillis() - lastFetchTime) >= 21600000L);
    }

    // method used to to process the login response like user details, device information and service information
    public static void processLoginResponse(final Activity currentAct, RoviUserData roviUserData) {
        // The MSO check runs only for a fresh login (no stored user) that brought a default
        // lineup; a mismatch with the MSO selected in the app shows a dialog and returns before
        // anything is saved.
        if ((getAuthenticatedUserInfo() == null) && (roviUserData != null) &&
                (roviUserData.getDefaultChannelLineUp() != null)) {
            String selectedMSOId = SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier();
            String receivedMSOId = roviUserData.getDefaultChannelLineUp().getMSOId();
            if (!selectedMSOId.equalsIgnoreCase(receivedMSOId)) {
                final Activity act = currentAct;
                String messageStr = MainApplication.getContext().getResources().getString(R.string.invalidMSO);
                String buttonStr = MainApplication.getContext().getResources().getString(R.string.close);
                Utils.showDialog(act, messageStr, buttonStr, new Utils.CustomDialogInterface() {
                    @Override
                    public void onDismiss() {
                        // On dismiss the user is logged out and the app restarts at the splash
                        // screen in a new, cleared task.
                        MainApplication.logOut();
                        Intent intent = new Intent(act,
                                BaseActivitySplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        act.startActivity(intent);
                    }
                });
                return;
            }
        }
        savePreferences(roviUserData);
        // Once a country is known, the stored language is read first; getLastLocaleLanguageISOCode
        // may then switch it for the new user's MSO, and a difference updates the app language and
        // invalidates the cache without cancelling requests.
        if (getCountryCode() != null) {
            String savedLanguage = preferences.getString(LAST_LOCALE_LANGUAGEISOCODE, null);
            Locale locale = new Locale(getLastLocaleLanguageISOCode());
            if (!locale.getLanguage().equalsIgnoreCase(savedLanguage)) {
                MainApplication.updateLanguage(locale);
                MainApplication.invalidateCacheWithoutCancellingRequests();
            }
        }

        // The loader screen starts before the follow-up requests below are issued.
        Intent intent = new Intent(currentAct,
                LoginCallLoaderActivity.class);
        currentAct.startActivity(intent);
        // Starts the silent renewal timer, or restarts it if one is already pending.
        setUserSessionTimeoutWatcher();
        purgeCacheIfServiceIdChanged();
        // Order matters: old requests are cancelled and the flags are cleared before the new
        // requests below, otherwise true flags left from an earlier login would let
        // sendCompletedNotification broadcast too early.
        cancelPendingPostLoginRequests();
        clearLoginChecksForCallsOnLogin();

        FavoritesService.initialize();
        // Reads the user info that savePreferences has just stored.
        MSOInfo currentMSO = UserProfileService.getAuthenticatedUserInfo().getMsoInfo();

        // Example: resBaseUrl R, MSO id M and density D give "R/image/M/D/res.zip"; the string is
        // null when no MSO info exists.
        String urlStr = currentMSO == null ? null : currentMSO.getResBaseUrl() + "/image/" + currentMSO.getMsoIdentifier()
                + "/" + Utils.getDeviceDensity() + "/res.zip";
        // Assets are fetched only when server MSO info is enabled, an MSO is known, and the zip
        // was never downloaded or is at least three days old; currentAct must then implement
        // ZipDataHandler for the cast.
        if (Constants.isGetMSOInfoFromServer && currentMSO != null &&
                UserProfileService.isNotDownloadedForThreeDays(urlStr)) {
            ResponseHandler handler = new ZipAssetsHandler((ZipDataHandler) currentAct, currentMSO.getMsoIdentifier());
            pendingPostLoginImageRequests.add(RequestService.getZippedFileFromUrl(handler, urlStr));
            // The MSO detail request needs a splash-screen activity for its handler; from any
            // other activity its track is marked finished at once.
            if (currentAct instanceof BaseActivitySplashScreen) {
                ResponseHandler rhandler = new MsoDetailHandler((BaseActivitySplashScreen) currentAct, currentMSO.getMsoIdentifier());
                pendingPostLoginDataRequests.add(RequestService.getMsoDetail(rhandler, currentMSO.getMsoIdentifier()));
            } else {
                // -1 stands for a request that was never made here, so only setting the flag
                // matters.
                setMsoDetailCallOnAutoLoginFinished(-1);
            }
        } else {
            // With no asset download needed, both the assets and MSO detail tracks are marked
            // finished straight away.
            onAssetsResponseReceived(-1);
            setMsoDetailCallOnAutoLoginFinished(-1);
        }

        // The third track, global service details, runs only when a service id is known; its id is
        // kept so it can be cancelled.
        if (!Utils.isEmpty(getServiceId())) {
            pendingPostLoginDataRequests.add(GlobalServiceDetailsHolder.getInstance().makeServiceDetailsRequest());
        } else {
            setGlobalDetailsCallFinished(-1);
        }
    }

    // schedules the silent session renewal
    private static void setUserSessionTimeoutWatcher() {
    	// new Handler() binds to the Looper of the current thread, so the first call must come
    	// from a thread that has one.
    	if (userSessionHandler == null) {
    		userSessionHandler = new Handler();
		}
        // Removing first keeps at most one renewal pending; 32403000 ms is nine hours and three
        // seconds.
        userSessionHandler.removeCallbacks(userSessionExpireRunnable);
        userSessionHandler.postDelayed(userSessionExpireRunnable, 32403000L);
    }

    public static void loadHome(Activity currentAct) {
        // A valid lineup leads to the tutorial on a user's first login, otherwise to Home in a
        // cleared task; an invalid lineup opens the lineup picker.
        if (UserProfileService.isCurrentChannelLineUpValid()) {
            RecordingService.syncRecordings();
            // This call also records the current user as the last login, so the tutorial appears
            // only when the user changes.
            if (UserProfileService.isLoggedInForFirstTime()) {
                // Unlike the other two targets, the tutorial starts without task-clearing flags,
                // so the current activity stays below it.
                Intent activityIntent = new Intent(currentAct, TutorialActivity.class);
                currentAct.startActivity(activityIntent);
            } else {
                Intent intentHome = new Intent(currentAct, HomeActivity.class);
                intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                currentAct.startActivity(intentHome);
            }
        } else {
            Intent intentChannelLineupPicker = new Intent(currentAct, ChannelLineupActivity.class);
            intentChannelLineupPicker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The picker receives the user's MSO, the logged-in flag, and either the country code
            // or forDevice=false when no country is stored.
            intentChannelLineupPicker.putExtra("MSOInfo", UserProfileService.getAuthenticatedUserInfo().getMsoInfo());
            intentChannelLineupPicker.putExtra("isLoggedIn", true);
            // Send the country code when known, else indicate that the picker is not shown for a device.
            if (UserProfileService.getCountryCode() != null) {
                intentChannelLineupPicker.putExtra("countryCode", UserProfileService.getCountryCode());
            } else {
                intentChannelLineupPicker.putExtra("forDevice", false);
            }
            currentAct.startActivity(intentChannelLineupPicker);
        }
    }

    /**
     * Synchronized with the other finish callbacks so that two finishing tracks cannot interleave
     * their flag update and the all-done check.
     */
    public static synchronized void onAssetsResponseReceived(int rid) {
        // The int is boxed for removal; once the id is removed, a later login will not try to
        // cancel this finished request.
        pendingPostLoginImageRequests.remove(rid);
        assetsCallFinished = true;
        sendCompletedNotification();
    }

    public static synchronized void setMsoDetailCallOnAutoLoginFinished(int rid) {
        pendingPostLoginDataRequests.remove(rid);
        msoDetailOnAutoLoginFinished = true;
        sendCompletedNotification();
    }

    public static synchronized void setGlobalDetailsCallFinished(int rid) {
        pendingPostLoginDataRequests.remove(rid);
        GlobalServiceDetailsCallFinished = true;
        sendCompletedNotification();
    }

    // renews the user session silently by logging in again
    private static Runnable userSessionExpireRunnable = new Runnable() {

        // Shared by every renewal: success stores the new token and schedules the next renewal,
        // and failure marks the session update as failed and broadcasts userSessionRenewalError
        // locally.
        ItemDataHandler<Object> itemDataHandler = new ItemDataHandler<Object>() {
			
			@Override
			public void setItem(Object item, Object userData) {
                // The result is cast to RoviUserData and only its token is kept; the other user
                // data already stored is left unchanged.
                RoviUserData roviUserData = (RoviUserData) item;
				SharedPreferences.Editor editor = preferences.edit();
				setSecurityToken(editor, roviUserData.getSessionSecurityToken());
				editor.commit();
				// Rescheduling here repeats the renewal about every nine hours for as long as it
				// keeps succeeding.
				setUserSessionTimeoutWatcher();
			}
			
			@Override
			public void onError(BaseResponse result) {
		        // No further renewal is scheduled after a failure.
		        setUserSessionUpdateSucceeded(false);
		        Intent intent = new Intent("userSessionRenewalError");
                LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
			}
		};
		
		@Override
		public void run() {
			try {
				// Logs in again with the stored authenticated user info, without any UI.
				AuthenticatedUserInfo authUserInfo = getAuthenticatedUserInfo();
				UserLogInHandler silentLoginHandler = new UserLogInHandler(itemDataHandler, authUserInfo);
				RequestService.getUserLoggedIn(silentLoginHandler, authUserInfo);
			} catch (Exception e) {
			}
		}
	};

    public static void sendCompletedNotification() {
        // Broadcasts only when all three flags are true; the flags are not reset here, so any
        // finish callback that runs afterwards broadcasts again.
        if (assetsCallFinished && msoDetailOnAutoLoginFinished && GlobalServiceDetailsCallFinished) {
            Intent intent = new Intent("login_calls_completed");
            LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * processLoginResponse calls this before starting the new tracks, so each login waits for its
     * own three completions.
     */
    public static void clearLoginChecksForCallsOnLogin() {
        assetsCallFinished = false;
        msoDetailOnAutoLoginFinished = false;
        GlobalServiceDetailsCallFinished = false;
    }

    @SuppressWarnings("unchecked")
    public static String getMSODetailJsonString() {

        // Raw JSON string, stored as given; null when it was never saved.
        String strObj = preferences.getString(MSO_DETAIL_FILE, null);

        return strObj;
    }

    public static void putMSODetailJsonString(String jsonString) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MSO_DETAIL_FILE, jsonString);
        editor.commit();


    }


    public static void handleLoginError(Activity activity, BaseResponse result) {
        // No alert is shown while the activity is finishing; status 600 maps to the local
        // username/password mismatch text, and any other failure shows the server's message.
        if( !activity.isFinishing()) {
            if (result.getStatus() == 600) {
                Utils.showAlert(activity,
                        activity.getResources().getString(R.string.usrnm_pwd_doesnt_match));
            } else {
                Utils.showAlert(activity, result.getMessage());
            }
        }
    }

    public static void purgeCacheIfServiceIdChanged() {
        // Example: last session A and current B: B is saved and the cache invalidated; last A and
        // current A: nothing happens. With no current service id nothing is saved, so the cache is
        // invalidated on every call.
        String lastSessionServiceId = UserProfileService.getServiceIdOfLastSession();
        // If the serviceId has changed from the last session,
        // then invalidate the cache before starting a new MSO's/User's session.
        if ((lastSessionServiceId == null) || !lastSessionServiceId.equals(UserProfileService.getServiceId())) {
            //Save the current lineup's serviceId before loading the channels
            UserProfileService.saveServiceIdOfCurrentSession();
            MainApplication.invalidateCache();
        }
    }

}
