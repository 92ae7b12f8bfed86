package stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Listing endpoints of the stand-in server under /Puma/{ll-CC}/Listing/...: so far the server
 * clock (GetServerUtcInfo).
 */
public final class ListingsHandler {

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
    }

    /** Data {"CurrentDateTime": now, "MinAppVersionDateTime": fixed}, both UTC. */
    Reply serverUtcInfo() {
        ObjectNode data = Reply.object();
        data.put("CurrentDateTime", Reply.utc(System.currentTimeMillis()));
        data.put("MinAppVersionDateTime", MIN_APP_VERSION_DATE);
        return Reply.ok(data);
    }
}
