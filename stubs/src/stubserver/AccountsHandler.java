package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Account endpoints of the stand-in server, a stand-in for the provider's sign-in service: sign-in
 * (a new session token when the user name and password match an account of the provider that the
 * body names, else Status.Code 600), the signed-in account's devices and favourites, the
 * password-reset e-mail (answered by whether an account has that address; no mail is sent), the
 * provider's web sign-in page, a device's recordings (RecordingsHandler), the
 * account's e-mail address and password, and renaming and removing a device and reading its disk space.
 */
public final class AccountsHandler {

    private final ServerState state;
    private final RecordingsHandler recordings;

    public AccountsHandler(ServerState state) {
        this.state = state;
        this.recordings = new RecordingsHandler(state);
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
        router.add("POST", "/puma/[^/]+/account/updateaccount", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return updateAccount(state.session(request.param("sessionToken")), request.param("userid"), request.json().path("User"));
            }
        });
        router.add("POST", "/puma/[^/]+/account/updatedevicename", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                JsonNode body = request.json();
                return renameDevice(state.session(body.path("Token").asText(null)), body.path("DeviceProfileId").asText(""),
                        body.path("DeviceName").asText(""));
            }
        });
        router.add("POST", "/puma/[^/]+/account/unregisterdevice", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                JsonNode body = request.json();
                return unregisterDevice(body.path("DeviceProfileId").asText(""), body.path("DeviceId").asText(""));
            }
        });
        router.add("GET", "/puma/[^/]+/device/([^/]+)/diskspace", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return diskSpace(request.group(1));
            }
        });
        recordings.register(router);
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

    /**
     * The signed-in account's e-mail address (body {"email"}: Data {"NewEmail"}; Status.Code 604
     * for an address that is not one, 601 for one that another account uses) or password (body
     * {"credential":{"namePasswordData":{"name","password","newPassword"}}}: Data
     * {"NewPassword"}; 600 when the name or the old password does not match). The session token
     * must belong to the account that userid names.
     */
    Reply updateAccount(ServerState.Account account, String userId, JsonNode user) {
        if (account == null || !account.userId.equals(userId)) return notSignedIn();
        ObjectNode data = Reply.object();
        if (user.has("email")) {
            String email = user.path("email").asText("").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Reply.error(604, "This is not an e-mail address.");
            ServerState.Account other = state.accountByEmail(email);
            if (other != null && other != account) return Reply.error(601, "Another account uses this e-mail address.");
            account.user.email = email;
            data.put("NewEmail", email);
        }
        JsonNode credential = user.path("credential").path("namePasswordData");
        if (!credential.isMissingNode()) {
            String newPassword = credential.path("newPassword").asText("");
            if (!account.user.userName.equalsIgnoreCase(credential.path("name").asText(""))
                    || !account.user.password.equals(credential.path("password").asText(null))) {
                return Reply.error(600, "The user name or password is not correct.");
            }
            if (newPassword.isEmpty()) return Reply.error(604, "The new password is empty.");
            account.user.password = newPassword;
            data.put("NewPassword", newPassword);
        }
        return Reply.ok(data);
    }

    /** Renames a device of the signed-in account: Data {}; 404 for a device it does not have. */
    Reply renameDevice(ServerState.Account account, String deviceProfileId, String name) {
        if (account == null) return notSignedIn();
        for (DataSet.Device d : account.user.devices) {
            if (d.deviceProfileId.equals(deviceProfileId)) {
                if (name.trim().isEmpty()) return Reply.error(604, "The device name is empty.");
                d.name = name.trim();
                return Reply.ok(Reply.object());
            }
        }
        return Reply.error(404, "No device " + deviceProfileId);
    }

    /** Removes a device, with its recordings, from the account that has it: Data {}; 404 if none. */
    Reply unregisterDevice(String deviceProfileId, String deviceId) {
        for (ServerState.Account a : state.accounts()) {
            for (DataSet.Device d : a.user.devices) {
                if (d.deviceProfileId.equals(deviceProfileId) && d.deviceId.equals(deviceId)) {
                    a.user.devices.remove(d);
                    for (Iterator<DataSet.Recording> r = a.user.recordings.iterator(); r.hasNext(); ) {
                        if (r.next().deviceProfileId.equals(deviceProfileId)) r.remove();
                    }
                    return Reply.ok(Reply.object());
                }
            }
        }
        return Reply.error(404, "No device " + deviceProfileId);
    }

    /**
     * Data {"percentDiskSpaceUsed": n}, the share of a recording device's disk in use (0..100):
     * its own use and its recorded airings'; 404 for an unknown device or one that does not record.
     */
    Reply diskSpace(String deviceProfileId) {
        for (ServerState.Account a : state.accounts()) {
            for (DataSet.Device d : a.user.devices) {
                if (d.deviceProfileId.equals(deviceProfileId) && d.capabilities.contains("dv-recording")) {
                    ObjectNode data = Reply.object();
                    data.put("percentDiskSpaceUsed", Math.max(0, Math.min(100, d.diskSpaceUsed + recordings.recordedPercent(deviceProfileId))));
                    return Reply.ok(data);
                }
            }
        }
        return Reply.error(404, "No recording device " + deviceProfileId);
    }
}
