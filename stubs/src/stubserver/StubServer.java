package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the stand-in for the app's JSON server, ad server and image host, for local
 * runs and tests only. It listens on localhost over plain http and computes each reply from
 * the data set in the data folder and its in-memory state.
 *
 * Run: java -cp <classes>:<jackson jars> stubserver.StubServer [port, default 8642] [data dir, default stubs/data]
 * Tests: StubServer server = StubServer.start(8642, "stubs/data"); ... server.stop();
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_DATA_DIR = "stubs/data";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Router router;
    public final ServerState state;

    private StubServer(HttpServer server, ExecutorService executor, Router router, ServerState state) {
        this.server = server;
        this.executor = executor;
        this.router = router;
        this.state = state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataDir = args.length > 1 ? args[1] : DEFAULT_DATA_DIR;
        StubServer s = start(port, dataDir, true);
        System.out.println("Stub server listening on " + s.state.baseUrl + " with data from " + dataDir);
    }

    /** Starts a server on localhost:port (0 picks a free port) with the data of dataDir. */
    public static StubServer start(int port, String dataDir) throws IOException {
        return start(port, dataDir, false);
    }

    private static StubServer start(int port, String dataDir, boolean log) throws IOException {
        DataSet data = DataSet.load(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ServerState state = new ServerState(data, "http://localhost:" + server.getAddress().getPort());
        Router router = new Router(log);
        new ProvidersHandler(state).register(router);
        new ListingsHandler(state).register(router);
        new ImagesHandler(state).register(router);
        new CatalogHandler(state).register(router);
        new ScheduleHandler(state).register(router);
        new SearchHandler(state).register(router);
        new AdsHandler(state).register(router);
        new PagesHandler(state).register(router);
        new AccountsHandler(state).register(router);
        server.createContext("/", router);
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return new StubServer(server, executor, router, state);
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** "METHOD /path" of every request handled so far. */
    public List<String> requests() {
        return router.handled();
    }

    /** Answers the requests whose path holds a match of pathRegex with an error (Router.failOn). */
    public void failOn(String pathRegex) {
        router.failOn(pathRegex);
    }

    /** Answers every request again. */
    public void failNone() {
        router.failNone();
    }

    /** Stops listening at once and ends the worker threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
