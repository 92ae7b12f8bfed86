package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One reply of the stand-in server: HTTP status, content type, extra headers and body, with
 * factories for the JSON envelope {"Status":{"Code","Message"},"Data":...} and the date formats
 * the app reads (UTC "yyyy-MM-ddTHH:mm:ssZ" in JSON, RFC 1123 in HTTP headers).
 */
public final class Reply {

    public static final ObjectMapper JSON = new ObjectMapper();

    private static final DateTimeFormatter UTC_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public final int httpStatus;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    private Reply(int httpStatus, String contentType, byte[] body) {
        this.httpStatus = httpStatus;
        this.contentType = contentType;
        this.body = body;
    }

    /** HTTP 200, Status.Code 200. */
    public static Reply ok(JsonNode data) {
        return envelope(200, 200, "OK", data);
    }

    /** HTTP 200 carrying an app-level code other than 200, with a message and Data null. */
    public static Reply error(int code, String message) {
        return envelope(200, code, message, NullNode.getInstance());
    }

    /** The envelope with any HTTP status, app code, message and Data (Status before Data). */
    public static Reply envelope(int httpStatus, int code, String message, JsonNode data) {
        ObjectNode root = JSON.createObjectNode();
        ObjectNode status = root.putObject("Status");
        status.put("Code", code);
        status.put("Message", message);
        root.set("Data", data);
        return new Reply(httpStatus, "application/json; charset=utf-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A body with no envelope (ad server, HTML, images, zips). */
    public static Reply raw(int httpStatus, String contentType, byte[] body) {
        return new Reply(httpStatus, contentType, body);
    }

    /** 304 with an empty body. */
    public static Reply notModified() {
        return new Reply(304, null, new byte[0]);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public static ObjectNode object() {
        return JSON.createObjectNode();
    }

    /** millis as "yyyy-MM-ddTHH:mm:ssZ" in UTC. */
    public static String utc(long millis) {
        return UTC_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    /** Parses "yyyy-MM-ddTHH:mm:ssZ" (UTC) into millis. */
    public static long parseUtc(String text) {
        return Instant.parse(text).toEpochMilli();
    }

    /** millis as an HTTP date, e.g. "Wed, 01 May 2024 08:00:00 GMT". */
    public static String httpDate(long millis) {
        return HTTP_DATE.format(Instant.ofEpochMilli(millis));
    }

    /** Parses an HTTP date into millis, or returns -1 when it does not parse. */
    public static long parseHttpDate(String text) {
        if (text == null) return -1;
        try {
            return ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
