package com.brivoto.totalguide.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.requests.BaseRequest;
import com.brivoto.totalguide.services.LogService;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls of the request pipeline. A GET carries the request parameters in its query; a POST
 * or PUT carries them as a JSON body (params type 1) or as a form.
 */
public class HttpUtils {

    private static final String logTag = "HTTPUTILS";
    private static final int PARAMS_TYPE_JSON = 1;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 60 * 1000;

    private static final CloseableHttpClient client = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_MS)
                    .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                    .setSocketTimeout(SOCKET_TIMEOUT_MS)
                    .build())
            .setMaxConnPerRoute(20)
            .setMaxConnTotal(40)
            .build();

    public static HttpResponse get(String url, JsonNode params, Map<String, String> headers) throws IOException {
        return execute(new HttpGet(addQueryParamsToURL(url, toQuery(params))), headers);
    }

    public static HttpResponse post(String url, JsonNode params, int paramsType, Map<String, String> headers) throws IOException {
        return execute(withBody(new HttpPost(url), params, paramsType), headers);
    }

    public static HttpResponse put(String url, JsonNode params, int paramsType, Map<String, String> headers) throws IOException {
        return execute(withBody(new HttpPut(url), params, paramsType), headers);
    }

    public static HttpResponse delete(String url, Map<String, String> headers) throws IOException {
        return execute(new HttpDelete(url), headers);
    }

    /**
     * The reply's body as text, whatever its status; null when there is no reply or body.
     */
    public static String getResponseBody(HttpResponse response, String url, BaseRequest request) throws IOException {
        if (response == null || response.getEntity() == null) {
            return null;
        }
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        LogService.d(logTag, "Reply " + response.getStatusLine().getStatusCode() + " for request "
                + request.getSN() + " " + url + '\n' + body);
        return body;
    }

    public static HashMap<String, String> getHeaders(HttpResponse response) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (response != null) {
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

    private static HttpResponse execute(HttpRequestBase httpRequest, Map<String, String> headers) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    httpRequest.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        LogService.d(logTag, httpRequest.getMethod() + " " + httpRequest.getURI());
        HttpResponse response = client.execute(httpRequest);
        // The body is read at once so that the connection goes back to the pool.
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            response.setEntity(new BufferedHttpEntity(entity));
        }
        return response;
    }

    private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase httpRequest, JsonNode params, int paramsType)
            throws UnsupportedEncodingException {
        if (params != null) {
            if (paramsType == PARAMS_TYPE_JSON) {
                httpRequest.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
            } else {
                httpRequest.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
            }
        }
        return httpRequest;
    }

    private static List<NameValuePair> toPairs(JsonNode params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!field.getValue().isNull()) {
                    pairs.add(new BasicNameValuePair(field.getKey(), field.getValue().asText()));
                }
            }
        }
        return pairs;
    }

    private static String toQuery(JsonNode params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (NameValuePair pair : toPairs(params)) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
