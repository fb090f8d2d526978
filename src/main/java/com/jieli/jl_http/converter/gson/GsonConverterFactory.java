/*
 * Wraps Retrofit's Gson factory, built with default Gson, and passes on only reply-body
 * conversion; request bodies get no converter here.
 */
package com.jieli.jl_http.converter.gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns reply bodies into objects with Gson, handing on to Retrofit's Gson converter.
 */
public final class GsonConverterFactory extends Converter.Factory {
    private final retrofit2.converter.gson.GsonConverterFactory gson = retrofit2.converter.gson.GsonConverterFactory.create();

    public static GsonConverterFactory create() {
        return new GsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The wrapped factory takes any type, so this one claims every reply type it is asked for.
        return gson.responseBodyConverter(type, annotations, retrofit);
    }
}
