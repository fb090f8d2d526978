/*
 * Receives each line of request and response text from HttpLoggingInterceptor and writes it to the
 * Android log under one tag while logging is on. The on/off switch and the level are static
 * fields, so a setter call changes the output of every instance at once.
 */
package com.jieli.jl_http.interceptor;

import android.util.Log;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 网络请求拦截器
 */
public class OkHttpLogging implements HttpLoggingInterceptor.Logger {
    private static String TAG = "OkHttp";
    private static boolean isLog = true;
    private static int logLevel = 1;


    public static boolean isIsLog() {
        return isLog;
    }

    /**
     * 设置是否在控制台打印日志
     *
     * @param log 是否打印日志
     */
    public static void setLog(boolean log) {
        isLog = log;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * 设置打印日志等级
     *
     * @param logLevel 日志等级: 0 debug、1 info、2 warn、3 error，其他值按 info 处理
     */
    public static void setLogLevel(int logLevel) {
        OkHttpLogging.logLevel = logLevel;
    }

    @Override
    public void log(String msg) {
        if (isLog) {
            printLog(logLevel, msg);
        }
    }

    /**
     * Picks the Log call for the level. Any value outside 0 to 3, such as -1 or 7, falls back to
     * info.
     */
    private void printLog(int level, String msg) {
        switch (level) {
            case 0:
                Log.d(TAG, msg);
                break;
            case 1:
                Log.i(TAG, msg);
                break;
            case 2:
                Log.w(TAG, msg);
                break;
            case 3:
                Log.e(TAG, msg);
                break;
            default:
                Log.i(TAG, msg);
                break;
        }
    }
}
