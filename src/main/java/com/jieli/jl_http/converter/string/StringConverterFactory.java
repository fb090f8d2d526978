/*
 * Converts reply bodies only for String targets, through one wrapped scalars factory.
 */
package com.jieli.jl_http.converter.string;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Turns reply bodies into String, handing on to Retrofit's scalars converter.
 */
public final class StringConverterFactory extends Converter.Factory {
    private final ScalarsConverterFactory scalars = ScalarsConverterFactory.create();

    public static StringConverterFactory create() {
        return new StringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Null for other types makes Retrofit ask the next factory; since a Gson factory takes any
        // type, this one must be added before it for String replies to reach here.
        return type == String.class ? scalars.responseBodyConverter(type, annotations, retrofit) : null;
    }
}
