/*
 * Removes the token header from an outgoing OkHttp request when its first value is empty, so a
 * blank token is never sent. Every other header and the rest of the request pass on unchanged.
 */
package com.jieli.jl_http.interceptor;

import android.support.annotation.NonNull;

import com.jieli.jl_http.util.Constant;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求头拦截器
 */
public class HeaderInterceptor implements Interceptor {

    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        //如果传入的token为null或者",token不能在header添加进
        List<String> tokenList = originalRequest.headers(Constant.JL_HEADER_TOKEN);
        if (tokenList != null && tokenList.size() > 0) {
            String token = tokenList.get(0);
            // Only the first value is checked, and removeHeader then drops every value stored
            // under that name.
            if (token == null || token.length() == 0) {
                builder.removeHeader(Constant.JL_HEADER_TOKEN);
            }
        }

        return chain.proceed(builder.build());
    }
}
