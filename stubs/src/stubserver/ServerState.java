package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the stand-in server's handlers share: the fixed data set, the absolute base URL
 * that replies put into links ("http://localhost:{port}") and the start time. Per-user state
 * (accounts, favourites, devices, recordings), seeded from data.users, is to be kept here too.
 */
public final class ServerState {

    public final DataSet data;
    public final String baseUrl;
    public final long startedAt;
    /** Hits on the ad server's audit URLs, by "{action} {adId}", e.g. "click 9001". */
    public final Map<String, Integer> adAudits = new ConcurrentHashMap<String, Integer>();

    public ServerState(DataSet data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
        this.startedAt = System.currentTimeMillis();
    }

    /** Counts one hit on an ad audit URL and returns the new count. */
    public synchronized int countAdAudit(String action, String adId) {
        String key = action.toLowerCase() + " " + adId;
        int n = (adAudits.containsKey(key) ? adAudits.get(key) : 0) + 1;
        adAudits.put(key, n);
        return n;
    }
}
