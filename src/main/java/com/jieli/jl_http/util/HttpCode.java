/*
 * Defines the library error codes 1000 to 1006, each with one English message. translateErrorMsg
 * is a plain lookup that turns such a code into readable text.
 */
package com.jieli.jl_http.util;

/**
 * Http请求返回码
 *
 */
public class HttpCode {
    public static final int ERR_CLIENT_INIT                    = 1000;
    public static final int ERR_PARAMS                         = 1001;
    public static final int ERROR_NETWORK_EXCEPTION            = 1002;
    public static final int ERROR_NETWORK_RESPONSE             = 1003;
    public static final int ERROR_SERVER_RESPONSE              = 1004;
    public static final int ERROR_LICENSE_TOKEN_EMPTY          = 1005;
    public static final int ERROR_LICENSE_NOT_MATCH            = 1006;

    /**
     * The method starts from the fallback text and overwrites it only on a matching case. Any code
     * outside 1000 to 1006, such as 404 or 1007, returns "unknown error".
     */
    public static String translateErrorMsg(int errCode) {
        String errMsg = "unknown error";
        switch (errCode) {
            case ERR_CLIENT_INIT:
                errMsg = "Client initialization failure";
                break;
            case ERR_PARAMS:
                errMsg = "Parameter error";
                break;
            case ERROR_NETWORK_EXCEPTION:
                errMsg = "Network exception";
                break;
            case ERROR_NETWORK_RESPONSE:
                errMsg = "Network recovery exception";
                break;
            case ERROR_SERVER_RESPONSE:
                errMsg = "Server reply exception";
                break;
            case ERROR_LICENSE_TOKEN_EMPTY:
                errMsg = "jl_license token is empty";
                break;
            case ERROR_LICENSE_NOT_MATCH:
                errMsg = "license is not match.";
                break;
        }
        return errMsg;
    }

}
