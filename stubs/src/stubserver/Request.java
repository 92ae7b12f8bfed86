package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * One request as the stand-in server's handlers see it: method, path (no trailing slash), the
 * groups of the route pattern that matched, decoded query parameters, headers and the raw body.
 */
public final class Request {

    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final byte[] body;
    private final HttpExchange exchange;
    private Matcher match;

    Request(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    void setMatch(Matcher match) {
        this.match = match;
    }

    /** Group i of the route pattern (1-based), decoded. */
    public String group(int i) {
        return match.group(i);
    }

    /** A query parameter, matched case-insensitively by name; null when absent. */
    public String param(String name) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /** The first value of a request header (names are case-insensitive); null when absent. */
    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as JSON: a JSON object as sent, or the fields of a form-encoded or empty body. */
    public JsonNode json() throws IOException {
        String text = bodyText().trim();
        return text.startsWith("{") ? Reply.JSON.readTree(text) : Reply.JSON.valueToTree(parseForm(text));
    }

    /** Parses "a=1&b=2" (query strings and form bodies); later duplicates win. */
    static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
