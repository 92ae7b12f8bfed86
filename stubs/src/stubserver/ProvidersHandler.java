/*
 * Serves the provider list and one provider's details as JSON envelopes built from the shared data
 * set. The details turn each boolean flag into 1 or 0 through bit. Each of the three link objects
 * is built by link from the base URL and a path template, with {id} replaced by the provider id. A
 * provider with a link turned off gets an empty URL and 0 flags. An unknown id gives HTTP 200 with
 * code 404 in the envelope.
 */
package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Provider (MSO) endpoints of the stand-in server: the provider list and one provider's details,
 * whose flags are sent in the server-mode types (ints 1/0) the app reads.
 */
public final class ProvidersHandler {

    /** Pages the provider details link to; {id} is the provider id, {locale} is filled by the app. */
    static final String WEB_SIGN_IN_PATH = "/puma/v1/weblogin/{id}/{locale}";
    static final String MSO_TERMS_PATH = "/puma/v1/msoterms/{id}?locale={locale}";
    static final String MSO_PRIVACY_PATH = "/puma/v1/msoprivacypolicy/{id}?locale={locale}";

    private final ServerState state;

    public ProvidersHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/v1/msos", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return providerList();
            }
        });
        router.add("GET", "/puma/v2\\.3/msos/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return providerDetails(request.group(1));
            }
        });
    }

    /** Data {"MsoLists":[{"Id","Name","NameForServer","ResBaseUrl","IsMultiTenant"}]}. */
    Reply providerList() {
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("MsoLists");
        for (DataSet.Provider p : state.data.providers.values()) {
            ObjectNode mso = list.addObject();
            mso.put("Id", p.id);
            mso.put("Name", p.name);
            mso.put("NameForServer", p.nameForServer);
            mso.put("ResBaseUrl", state.baseUrl);
            mso.put("IsMultiTenant", p.multiTenant);
        }
        return Reply.ok(data);
    }

    /** Data {"DetailsInfo":{...}}; an unknown id gives Status.Code 404 with a message. */
    Reply providerDetails(String msoId) {
        DataSet.Provider p = state.data.providers.get(msoId);
        if (p == null) {
            return Reply.envelope(200, 404, "No provider with id " + msoId, Reply.object());
        }
        ObjectNode data = Reply.object();
        ObjectNode d = data.putObject("DetailsInfo");
        d.put("Name", p.name);
        d.put("NameForServer", p.nameForServer);
        link(d.putObject("WebAuthentication"), p.webSignIn, WEB_SIGN_IN_PATH, p.id);
        ArrayNode countries = d.putArray("GetChannelLineUp");
        for (String code : p.countries) {
            DataSet.Country c = state.data.countries.get(code);
            ObjectNode country = countries.addObject();
            country.put("CountryName", c.name);
            country.put("CountryCode", c.code);
            ArrayNode locales = country.putArray("Locales");
            for (String l : c.locales) locales.add(l);
            country.put("DefaultLocale", c.defaultLocale);
            country.put("IsPostalCodeAlphaNumeric", bit(c.postalCodeAlphaNumeric));
            country.put("IsPostalCodeSupported", bit(c.postalCodeSupported));
        }
        d.put("IsParentalControlAgreementRequired", bit(p.parentalControlAgreementRequired));
        d.put("IsPostalCodeNonNumber", bit(p.postalCodeNonNumber));
        d.put("AddingDevicesSupported", bit(p.addingDevicesSupported));
        d.put("CanEditDeviceName", bit(p.canEditDeviceName));
        d.put("CanChangeChannelLineup", bit(p.canChangeChannelLineup));
        d.put("CanEditAccountInfo", bit(p.canEditAccountInfo));
        link(d.putObject("MSOTerms"), p.msoTerms, MSO_TERMS_PATH, p.id);
        link(d.putObject("MSOPrivacyPolicy"), p.msoPrivacyPolicy, MSO_PRIVACY_PATH, p.id);
        d.put("HighlightColor", p.highlightColor);
        d.put("HighlightTextColor", p.highlightTextColor);
        d.put("ShowRecordButton", bit(p.showRecordButton));
        d.put("ShowWatchButton", bit(p.showWatchButton));
        d.put("ShowModifyRecording", bit(p.showModifyRecording));
        d.put("AdsEnable", bit(p.adsEnabled));
        d.put("CrashReportEnabled", bit(p.crashReportEnabled));
        d.put("CrashEmailRecipientEmailAddress", p.crashEmail);
        d.put("HideForYou", bit(p.hideForYou));
        return Reply.ok(data);
    }

    /** {"IsRequired":1,"BaseUrl":url,"IsLocaleQSRequired":1|0}, or all off with an empty URL. */
    private void link(ObjectNode node, boolean on, String path, String msoId) {
        node.put("IsRequired", bit(on));
        node.put("BaseUrl", on ? state.baseUrl + path.replace("{id}", msoId) : "");
        node.put("IsLocaleQSRequired", bit(on && path.contains("{locale}")));
    }

    private static int bit(boolean b) {
        return b ? 1 : 0;
    }
}
