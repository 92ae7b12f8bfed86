package com.brivoto.totalguide.handlers;

/**
 * Maps the status code of a reply to the code the app works with: every success code becomes 200,
 * a missing code counts as a server error, and the gateway's own codes (404, 500, 6xx, 10xxx,
 * 500xxx) pass unchanged.
 */
public class GatewayStatusCode {

    public static final int SUCCESS = 200;
    public static final int SERVER_ERROR = 500;

    public static Integer ConvertToGatewayCode(Integer rawStatusCode) {
        if (rawStatusCode == null) {
            return SERVER_ERROR;
        }
        if (rawStatusCode >= 200 && rawStatusCode < 300) {
            return SUCCESS;
        }
        return rawStatusCode;
    }
}
