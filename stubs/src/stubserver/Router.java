package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's dispatcher: a list of (method, path pattern, route). Patterns match the
 * whole decoded path without its trailing slash, case-insensitively. No match gives HTTP 404
 * with the envelope Status.Code 404; a route that throws gives HTTP 500 with Status.Code 500.
 */
public final class Router implements HttpHandler {

    /** What a handler class registers for one path pattern. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static final class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();
    private final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
    /** Paths that answer with an error whatever they ask (see failOn). */
    private final List<Pattern> failing = new CopyOnWriteArrayList<Pattern>();
    private final boolean log;

    public Router(boolean log) {
        this.log = log;
    }

    /** method: "GET", "POST", "PUT", "DELETE", or null for any. pathRegex has no trailing slash. */
    public void add(String method, String pathRegex, Route route) {
        entries.add(new Entry(method, Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE), route));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Request request = new Request(exchange, path);
            handled.add(request.method + " " + path);
            reply = null;
            for (Pattern p : failing) {
                if (p.matcher(path).find()) reply = Reply.envelope(200, 500, "Failure asked for " + path, Reply.object());
            }
            for (Entry e : entries) {
                Matcher m = e.pattern.matcher(path);
                if (reply == null && (e.method == null || e.method.equals(request.method)) && m.matches()) {
                    request.setMatch(m);
                    reply = e.route.handle(request);
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.envelope(404, 404, "No such path: " + path, Reply.object());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.envelope(500, 500, "Stub server error: " + e, Reply.object());
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.httpStatus);
        }
        send(exchange, reply);
    }

    /**
     * Until failNone, every request whose path holds a match of pathRegex (any case) is answered
     * with Status.Code 500: a switch for tests of the app's error paths.
     */
    public void failOn(String pathRegex) {
        failing.add(Pattern.compile(pathRegex, Pattern.CASE_INSENSITIVE));
    }

    public void failNone() {
        failing.clear();
    }

    /** "METHOD /path" of every request handled so far, oldest first. */
    public List<String> handled() {
        synchronized (handled) {
            return new ArrayList<String>(handled);
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.httpStatus, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }
}
