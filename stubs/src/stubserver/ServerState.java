package stubserver;

/**
 * Everything the stand-in server's handlers share: the fixed data set, the absolute base URL
 * that replies put into links ("http://localhost:{port}") and the start time. Per-user state
 * (accounts, favourites, devices, recordings), seeded from data.users, is to be kept here too.
 */
public final class ServerState {

    public final DataSet data;
    public final String baseUrl;
    public final long startedAt;

    public ServerState(DataSet data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
        this.startedAt = System.currentTimeMillis();
    }
}
