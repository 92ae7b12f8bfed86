package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Account endpoints of the stand-in server, a stand-in for the provider's sign-in service: sign-in
 * (a new session token when the user name and password match an account of the provider that the
 * body names, else Status.Code 600), the signed-in account's devices and favourites, the
 * password-reset e-mail (answered by whether an account has that address; no mail is sent), the
 * provider's web sign-in page, and a device's recording lists (empty until recordings are kept);
 * sign-up (the uniqueness checks, a new account kept in ServerState), an account's or device's
 * channel lineup, and adding a device by the PIN it shows.
 */
public final class AccountsHandler {

    private final ServerState state;

    public AccountsHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("POST", "/puma/v2\\.2/account/authenticate", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return authenticate(Reply.JSON.readTree(request.body), "service".equalsIgnoreCase(request.param("expand")));
            }
        });
        router.add("GET", "/puma/v2\\.2/account/devices", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return devices(state.session(request.header("authToken")));
            }
        });
        router.add("GET", "/puma/v2\\.2/account/favorites", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return favorites(state.session(request.header("authToken")));
            }
        });
        router.add("POST", "/puma/[^/]+/account/resetpasswordemail", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                String email = Reply.JSON.readTree(request.body).path("Notification").path("email").asText("");
                return state.accountByEmail(email) == null
                        ? Reply.error(404, "No account uses this e-mail address.") : Reply.ok(Reply.object());
            }
        });
        router.add("GET", "/puma/v1/weblogin/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return webSignInPage(request.group(1), request.param("callback_url"));
            }
        });
        router.add("GET", "/puma/v1/device/([^/]+)/recording/(scheduled|series|completed)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return recordings(request.group(1));
            }
        });
        router.add("GET", "/puma/v2\\.3/account/unique/(username|emailaddress)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return uniqueId(request.group(1), request.param("q"));
            }
        });
        router.add("POST", "/puma/[^/]+/account/createaccount", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return createAccount(request.json());
            }
        });
        router.add("POST", "/puma/[^/]+/account/updateserviceprovider", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return updateServiceProvider(request.json());
            }
        });
        router.add("POST", "/puma/[^/]+/account/registerdevice", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return registerDevice(request.json());
            }
        });
    }

    /**
     * Data {"Authentication":{"Email","UserId","SecurityToken"}} and, asked with expand=service,
     * "Service": the account's default lineup (when it has one).
     */
    Reply authenticate(JsonNode body, boolean expandService) {
        String msoId = null;
        for (DataSet.Provider p : state.data.providers.values()) {
            if (p.nameForServer.equalsIgnoreCase(body.path("MsoName").asText())) msoId = p.id;
        }
        String token = state.signIn(body.path("UserName").asText(null), body.path("Password").asText(null), msoId);
        if (token == null) {
            return Reply.error(600, "The user name or password is not correct.");
        }
        ServerState.Account account = state.session(token);
        ObjectNode data = Reply.object();
        ObjectNode auth = data.putObject("Authentication");
        auth.put("Email", account.user.email);
        auth.put("UserId", account.userId);
        auth.put("SecurityToken", token);
        if (expandService && account.user.serviceId != null) {
            data.set("Service", serviceBlock(account.user.serviceId, account.user.postalCode));
        }
        return Reply.ok(data);
    }

    /** Data {"Devices":[{"DeviceProfileId","DeviceId","Name","DeviceType","Capabilities","Service"}]}. */
    Reply devices(ServerState.Account account) {
        if (account == null) return notSignedIn();
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("Devices");
        for (DataSet.Device d : account.user.devices) {
            ObjectNode device = list.addObject();
            device.put("DeviceProfileId", d.deviceProfileId);
            device.put("DeviceId", d.deviceId);
            device.put("Name", d.name);
            device.put("DeviceType", d.deviceType);
            ArrayNode capabilities = device.putArray("Capabilities");
            for (String c : d.capabilities) capabilities.add(c);
            device.set("Service", serviceBlock(d.serviceId, d.postalCode));
        }
        return Reply.ok(data);
    }

    /** Data {"Networks":[{"SourceId","ServiceId","ChannelTitle"}],"Programs","TvSeries","Celebrities"}. */
    Reply favorites(ServerState.Account account) {
        if (account == null) return notSignedIn();
        DataSet.Favorites f = account.user.favorites;
        ObjectNode data = Reply.object();
        ArrayNode networks = data.putArray("Networks");
        for (DataSet.FavoriteChannel c : f.channels) {
            networks.addObject().put("SourceId", c.sourceId).put("ServiceId", c.serviceId).put("ChannelTitle", c.channelTitle);
        }
        data.set("Programs", Reply.JSON.valueToTree(f.programs));
        data.set("TvSeries", Reply.JSON.valueToTree(f.tvSeries));
        data.set("Celebrities", Reply.JSON.valueToTree(f.celebrities));
        return Reply.ok(data);
    }

    /** Data {"Recording":[]} for a device of any account; an unknown device gives Status.Code 404. */
    Reply recordings(String deviceProfileId) {
        for (ServerState.Account a : state.accounts()) {
            for (DataSet.Device d : a.user.devices) {
                if (d.deviceProfileId.equals(deviceProfileId)) {
                    ObjectNode data = Reply.object();
                    data.putArray("Recording");
                    return Reply.ok(data);
                }
            }
        }
        return Reply.error(404, "No device " + deviceProfileId);
    }

    /**
     * The provider's sign-in page: a form whose submission navigates to
     * "{callback_url}:{user name}:{password}", the address the app's web view takes the
     * credentials from.
     */
    Reply webSignInPage(String msoId, String callbackUrl) throws Exception {
        DataSet.Provider p = state.data.providers.get(msoId);
        if (p == null || !p.webSignIn) {
            return Reply.raw(404, "text/html; charset=utf-8", "<html><body>No such page</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        DataSet.Page page = state.data.pages.get("weblogin");
        String callback = Reply.JSON.writeValueAsString(callbackUrl == null ? "" : callbackUrl).replace("<", "\\u003c");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(page.title, p) + "</title></head><body>"
                + "<h1>" + escape(page.title, p) + "</h1><p>" + escape(page.text, p) + "</p>"
                + "<form onsubmit=\"return signIn(this)\">"
                + "<p><input name=\"user\" placeholder=\"User name\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>"
                + "<script>function signIn(f) { location.href = " + callback
                + " + ':' + f.user.value + ':' + f.password.value; return false; }</script></body></html>";
        return Reply.raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A lineup as the app's service block: {"ServiceId","ServiceName","MsoId","MsoName",
     * "PostalCode","CountryCode","TimeZones"}.
     */
    private ObjectNode serviceBlock(String serviceId, String postalCode) {
        DataSet.Lineup l = state.data.lineups.get(serviceId);
        ObjectNode s = Reply.object();
        s.put("ServiceId", l.serviceId);
        s.put("ServiceName", l.name);
        s.put("MsoId", l.msoId);
        s.put("MsoName", state.data.providers.get(l.msoId).name);
        s.put("PostalCode", postalCode);
        s.put("CountryCode", l.country);
        s.set("TimeZones", ListingsHandler.timeZones(l));
        return s;
    }

    private static Reply notSignedIn() {
        return Reply.error(401, "Please sign in again.");
    }

    private static String escape(String text, DataSet.Provider p) {
        return text.replace("{provider}", p.name).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Data {"IsUnique": true|false}: whether no account uses this user name (or e-mail address) yet. */
    Reply uniqueId(String type, String value) {
        boolean taken = "username".equalsIgnoreCase(type) ? state.account(value) != null : state.accountByEmail(value) != null;
        ObjectNode data = Reply.object();
        data.put("IsUnique", !taken);
        return Reply.ok(data);
    }

    /**
     * Opens an account of the provider named MsoName, without a lineup until the app sends one
     * (updateServiceProvider), and signs it in: Data {"UserId","SecurityToken","AccountInfo":
     * {"Email"}}. Status.Code 604 when a value is missing or the provider unknown, 602 when the
     * user name is taken, 601 when the e-mail address is.
     */
    Reply createAccount(JsonNode body) {
        DataSet.User user = new DataSet.User();
        user.userName = body.path("UserName").asText("").trim();
        user.password = body.path("Password").asText("");
        user.email = body.path("Email").asText("").trim();
        user.displayName = body.path("DisplayName").asText(user.userName);
        for (DataSet.Provider p : state.data.providers.values()) {
            if (p.nameForServer.equalsIgnoreCase(body.path("MsoName").asText())) user.msoId = p.id;
        }
        if (user.userName.isEmpty() || user.password.isEmpty() || !user.email.contains("@") || user.msoId == null) {
            return Reply.error(604, "Some of the values are not valid.");
        }
        if (state.account(user.userName) != null) return Reply.error(602, "This user name is taken.");
        if (state.accountByEmail(user.email) != null) return Reply.error(601, "This e-mail address is taken.");
        user.devices = new ArrayList<DataSet.Device>();
        user.favorites = new DataSet.Favorites();
        user.favorites.programs = new ArrayList<String>();
        user.favorites.tvSeries = new ArrayList<String>();
        user.favorites.celebrities = new ArrayList<String>();
        user.favorites.channels = new ArrayList<DataSet.FavoriteChannel>();
        user.recordings = new ArrayList<DataSet.Recording>();
        String token = state.addAccount(user);
        if (token == null) return Reply.error(602, "This user name is taken.");
        ObjectNode data = Reply.object();
        data.put("UserId", state.session(token).userId);
        data.put("SecurityToken", token);
        data.putObject("AccountInfo").put("Email", user.email);
        return Reply.ok(data);
    }

    /**
     * Sets the lineup (ServiceId, PostalCode) of the account signed in with Token, and its
     * CountryCode when sent, or, with a DeviceProfileId, of that device of the account: Data {}.
     * A lineup of another provider gives Status.Code 604, an unknown device 404.
     */
    Reply updateServiceProvider(JsonNode body) {
        ServerState.Account account = state.session(body.path("Token").asText(null));
        if (account == null) return notSignedIn();
        DataSet.Lineup lineup = state.data.lineups.get(body.path("ServiceId").asText());
        if (lineup == null || !lineup.msoId.equals(account.user.msoId)) {
            return Reply.error(604, "This channel lineup is not one of your provider's.");
        }
        String postalCode = body.path("PostalCode").asText("").isEmpty() ? null : body.path("PostalCode").asText();
        String deviceProfileId = body.path("DeviceProfileId").asText("").replace("\\\\", "\\");
        if (deviceProfileId.isEmpty()) {
            account.user.serviceId = lineup.serviceId;
            account.user.postalCode = postalCode;
            if (!body.path("CountryCode").asText("").isEmpty()) account.user.country = body.path("CountryCode").asText();
            return Reply.ok(Reply.object());
        }
        for (DataSet.Device d : account.user.devices) {
            if (d.deviceProfileId.equals(deviceProfileId)) {
                d.serviceId = lineup.serviceId;
                d.postalCode = postalCode;
                return Reply.ok(Reply.object());
            }
        }
        return Reply.error(404, "No device " + deviceProfileId);
    }

    /**
     * Adds the box that shows DevicePin (a PIN of the data set's devicePins, which gives its type,
     * tuners and capabilities) to the account signed in with Token, named DeviceName and tuned to
     * the lineup ServiceId: Data {"DeviceProfileId","DeviceId","Name","DeviceType","Capabilities",
     * "Service"}. Status.Code 10846 for an unknown PIN, 10865 for an unknown lineup.
     */
    Reply registerDevice(JsonNode body) {
        ServerState.Account account = state.session(body.path("Token").asText(null));
        if (account == null) return notSignedIn();
        DataSet.DevicePin pin = null;
        for (DataSet.DevicePin p : state.data.devicePins) {
            if (p.pin.equals(body.path("DevicePin").asText())) pin = p;
        }
        if (pin == null) return Reply.error(10846, "The device code is not valid.");
        DataSet.Lineup lineup = state.data.lineups.get(body.path("ServiceId").asText());
        if (lineup == null) return Reply.error(10865, "The device could not be added.");
        int n = state.nextDeviceNumber();
        DataSet.Device d = new DataSet.Device();
        d.deviceProfileId = "DP-" + n;
        d.deviceId = "STB-" + n;
        d.name = body.path("DeviceName").asText("Device " + n);
        d.serviceId = lineup.serviceId;
        d.postalCode = body.path("PostalCode").asText(null);
        d.deviceType = pin.deviceType;
        d.tuners = pin.tuners;
        d.capabilities = pin.capabilities;
        d.poweredOn = true;
        account.user.devices.add(d);
        ObjectNode data = Reply.object();
        data.put("DeviceProfileId", d.deviceProfileId);
        data.put("DeviceId", d.deviceId);
        data.put("Name", d.name);
        data.put("DeviceType", d.deviceType);
        ArrayNode capabilities = data.putArray("Capabilities");
        for (String c : d.capabilities) capabilities.add(c);
        data.set("Service", serviceBlock(d.serviceId, d.postalCode));
        return Reply.ok(data);
    }
}
