package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Account endpoints of the stand-in server, a stand-in for the provider's sign-in service: sign-in
 * (a new session token when the user name and password match an account of the provider that the
 * body names, else Status.Code 600), the signed-in account's devices and favourites (read and
 * updated), the password-reset e-mail (answered by whether an account has that address; no mail
 * is sent), the provider's web sign-in page, a device's recordings (RecordingsHandler), the
 * account's e-mail address and password, and renaming and removing a device and reading its disk
 * space; sign-up (the uniqueness checks, a new account kept in ServerState), an
 * account's or device's channel lineup, and adding a device by the PIN it shows.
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
        router.add("PUT", "/puma/[^/]+/account/updatefavoritelist", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return updateFavorites(request.json());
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
            putDevice(list.addObject(), d);
        }
        return Reply.ok(data);
    }

    /** One device as the app reads it: DeviceProfileId, DeviceId, Name, DeviceType, Capabilities, Service. */
    private ObjectNode putDevice(ObjectNode device, DataSet.Device d) {
        device.put("DeviceProfileId", d.deviceProfileId);
        device.put("DeviceId", d.deviceId);
        device.put("Name", d.name);
        device.put("DeviceType", d.deviceType);
        ArrayNode capabilities = device.putArray("Capabilities");
        for (String c : d.capabilities) capabilities.add(c);
        device.set("Service", serviceBlock(d.serviceId, d.postalCode));
        return device;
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

    /**
     * updatefavoritelist: body {"SecurityToken","Action":"ADD"|"REMOVE"} and one list: "ProgramIdentifierList"
     * (movie ids), "TvSeriesIdentifierList" (series ids), "CelebrityIdentifierList" or
     * "ChannelIdentifierInfoList" ([{"SourceId","ChannelTitle","ServiceId"}]). Adds the items to
     * the signed-in account's favourites, or removes them, and answers Data {}; the account keeps
     * them for its later sign-ins. An id the catalogue does not know, or a channel its lineup does
     * not carry, gives Status.Code 404 and changes nothing; an unknown token gives 401.
     */
    Reply updateFavorites(JsonNode body) {
        ServerState.Account account = state.session(body.path("SecurityToken").asText(null));
        if (account == null) return notSignedIn();
        boolean add = "ADD".equalsIgnoreCase(body.path("Action").asText());
        DataSet.Favorites f = account.user.favorites;
        if (body.has("ChannelIdentifierInfoList")) {
            return updateFavoriteChannels(f.channels, body.path("ChannelIdentifierInfoList"), add);
        }
        String key;
        List<String> list;
        Map<String, ?> known;
        if (body.has("ProgramIdentifierList")) {
            key = "ProgramIdentifierList";
            list = f.programs;
            known = state.data.movies;
        } else if (body.has("TvSeriesIdentifierList")) {
            key = "TvSeriesIdentifierList";
            list = f.tvSeries;
            known = state.data.series;
        } else if (body.has("CelebrityIdentifierList")) {
            key = "CelebrityIdentifierList";
            list = f.celebrities;
            known = state.data.celebrities;
        } else {
            return Reply.error(400, "No list of favourites to update.");
        }
        for (JsonNode id : body.path(key)) {
            if (!known.containsKey(id.asText())) return Reply.error(404, "No program or person " + id.asText());
        }
        synchronized (f) {
            for (JsonNode id : body.path(key)) {
                list.remove(id.asText());
                if (add) list.add(id.asText());
            }
        }
        return Reply.ok(Reply.object());
    }

    /** updatefavoritelist for channels: each one, keyed by lineup and source id, added or removed. */
    private Reply updateFavoriteChannels(List<DataSet.FavoriteChannel> channels, JsonNode list, boolean add) {
        for (JsonNode c : list) {
            DataSet.Lineup lineup = state.data.lineups.get(c.path("ServiceId").asText());
            boolean carried = false;
            if (lineup != null) {
                for (DataSet.LineupChannel lc : lineup.channels) carried |= lc.sourceId == c.path("SourceId").asInt();
            }
            if (!carried) return Reply.error(404, "No channel " + c.path("SourceId").asText() + " on lineup " + c.path("ServiceId").asText());
        }
        synchronized (channels) {
            for (JsonNode c : list) {
                for (int i = channels.size() - 1; i >= 0; i--) {
                    DataSet.FavoriteChannel old = channels.get(i);
                    if (old.sourceId == c.path("SourceId").asInt() && old.serviceId.equals(c.path("ServiceId").asText())) channels.remove(i);
                }
                if (add) {
                    DataSet.FavoriteChannel channel = new DataSet.FavoriteChannel();
                    channel.sourceId = c.path("SourceId").asInt();
                    channel.serviceId = c.path("ServiceId").asText();
                    channel.channelTitle = c.path("ChannelTitle").asText();
                    channels.add(channel);
                }
            }
        }
        return Reply.ok(Reply.object());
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
        return Reply.ok(putDevice(Reply.object(), d));
    }
}
