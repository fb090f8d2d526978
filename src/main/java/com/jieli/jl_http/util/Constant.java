/*
 * Holds the server base address, the platform names used as the platform argument of upgrade
 * queries, and the header names for the timestamp, API key, nonce and token. HeaderInterceptor
 * uses the token name to find an empty token.
 */
package com.jieli.jl_http.util;

public class Constant {
    //开发服务器
    public static final String BASE_URL = "https://iot-dev.vendor.example/";



    public static final String PLATFORM_IOS = "iOS";
    public static final String PLATFORM_ANDROID = "Android";
    public static final String PLATFORM_FIRMWARE = "firmware";

    /**
     * 时间戳:
     * TS=北京时间时间戳(不用加8小时，直接使用系统默认时间戳)，如1522738400397
     * <p>
     * TS = (系统默认时间戳 - 1522738400396) * 10000 + 随机四位整数
     */
    public static final String JL_HEADER_TIMESTAMP = "X-JL-TIMESTAMP";
    public static final String JL_HEADER_APPKEY = "X-JL-APIKEY";
    public static final String JL_HEADER_NONCE = "X-JL-NONCE";
    public static final String JL_HEADER_TOKEN = "X-JL-TOKEN";
}
