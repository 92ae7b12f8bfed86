package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.handlers.ResponseHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the server. type is the HTTP method (0 GET, 1 POST, 2 PUT, 3 DELETE) and
 * requestType the R.integer id that handlers switch on. Parameters go into the query of a GET and
 * into the body of a POST or PUT (paramsType 1 = JSON).
 */
public class BaseRequest {

    private static final int DEFAULT_CACHE_EXPIRY_IN_HOURS = 24;

    private ResponseHandler handler;
    private int type;
    private int requestType;
    private String urlStr;
    private ObjectNode parameters = JsonNodeFactory.instance.objectNode();
    private int paramsType = 0;
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean cacheable = true;
    private boolean refetch = false;
    private Object userData;
    private int sn;

    public BaseRequest(ResponseHandler handler, int type, int requestType) {
        this.handler = handler;
        this.type = type;
        this.requestType = requestType;
    }

    public ResponseHandler getHandler() {
        return handler;
    }

    public int getType() {
        return type;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getUrlStr() {
        return urlStr;
    }

    public void setUrlStr(String urlStr) {
        this.urlStr = urlStr;
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void addParameter(String key, int value) {
        parameters.put(key, value);
    }

    public JsonNode getParameters() {
        return parameters;
    }

    protected void setParameters(JsonNode parameters) {
        this.parameters = (ObjectNode) parameters;
    }

    public int getParamsType() {
        return paramsType;
    }

    protected void setParamsType(int paramsType) {
        this.paramsType = paramsType;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean getCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isRefetch() {
        return refetch;
    }

    public void setRefetch(boolean refetch) {
        this.refetch = refetch;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public int getSN() {
        return sn;
    }

    public void setSN(int sn) {
        this.sn = sn;
    }

    /**
     * How long a reply stays in the disk cache when the server gives no DataExpireDate.
     */
    public int getCacheExpiryInHours() {
        return DEFAULT_CACHE_EXPIRY_IN_HOURS;
    }

    /**
     * The request's identity for the cache: method, URL and parameters.
     */
    public byte[] getBytes() {
        return (type + " " + urlStr + " " + parameters.toString()).getBytes();
    }
}
