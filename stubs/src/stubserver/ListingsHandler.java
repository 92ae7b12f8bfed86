package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Listing endpoints of the stand-in server under /Puma/{ll-CC}/Listing/...: the server clock
 * (GetServerUtcInfo), a lineup's channels (ServiceDetails) and the lineups of a provider by
 * country and postal code (GetChannelLineUps).
 */
public final class ListingsHandler {

    /** Source attribute flags of a channel, by the name the data set gives them. */
    private static final String[] ATTRIBUTES = {"HD", "MUSIC", "PPV", "STET"};
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** The oldest app build the stand-in accepts; the app does not read it. */
    static final String MIN_APP_VERSION_DATE = "2015-01-01T00:00:00Z";

    private final ServerState state;

    public ListingsHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/([^/]+)/listing/getserverutcinfo", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return serverUtcInfo();
            }
        });
        router.add("GET", "/puma/([^/]+)/listing/servicedetails/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return serviceDetails(request.group(2));
            }
        });
        router.add("GET", "/puma/([^/]+)/listing/getchannellineups", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return channelLineups(request.param("msoId"), request.param("countryCode"), request.param("postalCode"));
            }
        });
    }

    /**
     * Data {"ServiceId","TimeZones","Channels":[{"FullName","CallLetters","ImageUrl",
     * "AlternateImageUrl","SourceId","Channel","SourceAttribute"}],"DataExpireDate"}: the lineup's
     * channels with their numbers in it, valid for a day; an unknown lineup gives Status.Code 404.
     */
    Reply serviceDetails(String serviceId) {
        DataSet.Lineup l = state.data.lineups.get(serviceId);
        if (l == null) {
            return Reply.error(404, "No lineup " + serviceId);
        }
        ObjectNode data = Reply.object();
        data.put("ServiceId", l.serviceId);
        data.set("TimeZones", timeZones(l));
        ArrayNode channels = data.putArray("Channels");
        for (DataSet.LineupChannel lc : l.channels) {
            DataSet.Channel c = state.data.channels.get(lc.sourceId);
            ObjectNode ch = channels.addObject();
            ch.put("FullName", c.name);
            ch.put("CallLetters", c.callLetters);
            ch.put("ImageUrl", state.baseUrl + "/image/channel/" + c.sourceId + ".png");
            ch.put("AlternateImageUrl", state.baseUrl + "/image/channel/" + c.sourceId + ".png");
            ch.put("SourceId", c.sourceId);
            ch.put("Channel", lc.number);
            ArrayNode flags = ch.putArray("SourceAttribute");
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                if (c.attributes.contains(ATTRIBUTES[i])) flags.add(1 << i);
            }
        }
        data.put("DataExpireDate", Reply.utc(System.currentTimeMillis() + DAY_MS));
        return Reply.ok(data);
    }

    /** The lineup's one time zone: its fixed UTC offset in minutes, from 2000 to 2100. */
    static ArrayNode timeZones(DataSet.Lineup l) {
        ArrayNode zones = Reply.JSON.createArrayNode();
        zones.addObject().put("StartDateTime", "2000-01-01T00:00:00Z").put("EndDateTime", "2100-01-01T00:00:00Z")
                .put("Offset", l.utcOffsetMinutes);
        return zones;
    }

    /**
     * Data {"Services":[{"ServiceId","ServiceName","MsoId","MsoName","PostalCode","TimeZones"}]}:
     * the provider's lineups in the country (any country when none is given) that serve the
     * postal code, or all of them when no postal code is sent. Postal codes match ignoring case,
     * spaces and hyphens; "PostalCode" is the lineup's own spelling of the code asked for ("" when
     * none was). None found gives Status.Code 404.
     */
    Reply channelLineups(String msoId, String countryCode, String postalCode) {
        String asked = postalCode == null ? null : postalKey(postalCode);
        ObjectNode data = Reply.object();
        ArrayNode services = data.putArray("Services");
        for (DataSet.Lineup l : state.data.lineups.values()) {
            if (!l.msoId.equals(msoId) || (countryCode != null && !countryCode.isEmpty() && !l.country.equalsIgnoreCase(countryCode))) {
                continue;
            }
            String code = asked == null ? "" : null;
            for (String p : l.postalCodes) {
                if (asked != null && postalKey(p).equals(asked)) code = p;
            }
            if (code == null) continue;
            ObjectNode s = services.addObject();
            s.put("ServiceId", l.serviceId);
            s.put("ServiceName", l.name);
            s.put("MsoId", l.msoId);
            s.put("MsoName", state.data.providers.get(l.msoId).name);
            s.put("PostalCode", code);
            s.set("TimeZones", timeZones(l));
        }
        if (services.size() == 0) {
            return Reply.error(404, "No channel lineups for this place.");
        }
        return Reply.ok(data);
    }

    private static String postalKey(String postalCode) {
        return postalCode.replaceAll("[\\s-]", "").toUpperCase();
    }

    /** Data {"CurrentDateTime": now, "MinAppVersionDateTime": fixed}, both UTC. */
    Reply serverUtcInfo() {
        ObjectNode data = Reply.object();
        data.put("CurrentDateTime", Reply.utc(System.currentTimeMillis()));
        data.put("MinAppVersionDateTime", MIN_APP_VERSION_DATE);
        return Reply.ok(data);
    }
}
