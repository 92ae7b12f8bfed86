/*
 * Sends HTTP requests with HttpURLConnection and copies the status, headers and body into an
 * Apache BasicHttpResponse. get and delete send no body. post and put go through executeWithBody,
 * which chooses a JSON or form body and its content type. execute reads the whole reply into
 * memory before disconnecting, so the response stays readable after the connection is closed.
 * toQuery builds both GET query strings and form bodies, leaving out JSON null fields.
 */
package com.brivoto.totalguide.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.requests.BaseRequest;
import com.brivoto.totalguide.services.LogService;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls of the request pipeline, made with HttpURLConnection and handed back as Apache
 * HttpResponses. A GET carries the request parameters in its query; a POST or PUT carries them
 * as a JSON body (params type 1) or as a form.
 */
public class HttpUtils {

    private static final String logTag = "HTTPUTILS";
    /**
     * Any other paramsType value falls through to form encoding.
     */
    private static final int PARAMS_TYPE_JSON = 1;
    /**
     * A 30 s limit to connect and a 60 s limit on each blocking read.
     */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    public static HttpResponse get(String url, JsonNode params, Map<String, String> headers) throws IOException {
        // With null params, toQuery returns "" and the URL goes out unchanged.
        return execute("GET", addQueryParamsToURL(url, toQuery(params)), headers, null, null);
    }

    public static HttpResponse post(String url, JsonNode params, int paramsType, Map<String, String> headers) throws IOException {
        return executeWithBody("POST", url, params, paramsType, headers);
    }

    public static HttpResponse put(String url, JsonNode params, int paramsType, Map<String, String> headers) throws IOException {
        return executeWithBody("PUT", url, params, paramsType, headers);
    }

    public static HttpResponse delete(String url, Map<String, String> headers) throws IOException {
        return execute("DELETE", url, headers, null, null);
    }

    /**
     * The reply's body as text, whatever its status; null when there is no reply or body.
     */
    public static String getResponseBody(HttpResponse response, String url, BaseRequest request) throws IOException {
        // Null when there was no reply, or when execute got no stream to read, such as an error
        // status with no body.
        if (response == null || response.getEntity() == null) {
            return null;
        }
        // UTF-8 applies only when the entity's content type names no charset. request must be
        // non-null for the log line below.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        LogService.d(logTag, "Reply " + response.getStatusLine().getStatusCode() + " for request "
                + request.getSN() + " " + url + '\n' + body);
        return body;
    }

    public static HashMap<String, String> getHeaders(HttpResponse response) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (response != null) {
            // When a name repeats, later values overwrite earlier ones, so only the last value per
            // name survives.
            for (Header header : response.getAllHeaders()) {
                result.put(header.getName(), header.getValue());
            }
        }
        return result;
    }

    /**
     * Header fields of a URLConnection; each value keeps its list form, e.g. "[value]".
     */
    public static HashMap<String, String> setHeaders(Map<String, List<String>> headerFields) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
                // A list becomes "[a, b]" and a null list becomes "null". HttpURLConnection also
                // reports its status line under a null key, which HashMap accepts.
                result.put(field.getKey(), String.valueOf(field.getValue()));
            }
        }
        return result;
    }

    public static String addQueryParamsToURL(String url, String query) {
        if (Utils.isEmpty(query)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static HttpResponse executeWithBody(String method, String url, JsonNode params, int paramsType,
                                                Map<String, String> headers) throws IOException {
        if (paramsType == PARAMS_TYPE_JSON) {
            // With null params no body is sent, so no Content-Type is set and no output is opened.
            return execute(method, url, headers, "application/json; charset=utf-8",
                    params == null ? null : params.toString());
        }
        // toQuery never returns null, so a form request always has a body, possibly empty. Even an
        // empty body sets doOutput and Content-Type.
        return execute(method, url, headers, "application/x-www-form-urlencoded; charset=utf-8", toQuery(params));
    }

    /**
     * Sends the request and reads the whole reply, whatever its status, into an HttpResponse.
     */
    private static HttpResponse execute(String method, String url, Map<String, String> headers,
                                        String contentType, String body) throws IOException {
        LogService.d(logTag, method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(SOCKET_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Headers with null values are skipped.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // The body must be written before getResponseCode, because that call sends the
            // request.
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the caller's headers, so it replaces any Content-Type they
                // passed.
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // An error status comes back as a code rather than an exception, so 4xx and 5xx
            // replies return normally as responses.
            int code = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // Skips the null key that holds the status line.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        response.addHeader(field.getKey(), value);
                    }
                }
            }
            // getInputStream throws for error statuses, so their body comes from the error stream.
            // That stream can be null, leaving the response without an entity.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                // The body is fully buffered here, because the finally block disconnects before
                // the caller reads it.
                ByteArrayEntity entity = new ByteArrayEntity(IOUtils.toByteArray(in));
                entity.setContentType(connection.getContentType());
                response.setEntity(entity);
                in.close();
            }
            return response;
        } finally {
            // Runs whether the call returns or throws; IOExceptions still reach the caller.
            connection.disconnect();
        }
    }

    /**
     * The parameters URL-encoded as key=value pairs joined by "&"; null values are left out.
     */
    private static String toQuery(JsonNode params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // JSON null fields are left out entirely. An object or array value gives asText
                // "", so it is sent with an empty value.
                if (field.getValue().isNull()) {
                    continue;
                }
                // Puts "&" only between pairs, never before the first one.
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder turns spaces into "+". Example: {"q":"a b","n":2,"x":null} gives
                // "q=a+b&n=2".
                query.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue().asText(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
