package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.requests.BaseRequest;

import java.util.HashMap;

/**
 * The outcome of one request: the gateway status, message and Data node of a JSON reply, or the
 * raw bytes of a file fetch, with the reply's headers. A request that got no reply counts as a
 * server error, as a reply without a status code does (GatewayStatusCode).
 */
public class BaseResponse {

    private JsonNode data;
    private Integer status;
    private String message;
    private byte[] byteData;
    private HashMap<String, String> headers = new HashMap<String, String>();
    private BaseRequest request;

    public BaseResponse(JsonNode data, Integer status, String message, BaseRequest request) {
        this.data = data;
        this.status = GatewayStatusCode.ConvertToGatewayCode(status);
        this.message = message;
        this.request = request;
    }

    public BaseResponse(byte[] byteData, BaseRequest request) {
        this.byteData = byteData;
        this.request = request;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public BaseRequest getRequest() {
        return request;
    }
}
