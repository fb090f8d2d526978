/*
 * Declares the cloud requests as a Retrofit interface; each returns the raw reply text as
 * Call<String>, so the Retrofit that builds it needs a converter yielding String, such as
 * StringConverterFactory. Header names come from Constant, and paths resolve against the Retrofit
 * base URL.
 */
package com.jieli.jl_http.interfaces;

import com.jieli.jl_http.util.Constant;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The cloud's requests. Each carries the api key, the nonce and the timestamp it was built from.
 */
public interface HttpApi {

    /**
     * The only GET: platform and version go in the query string, and the token travels as a
     * header.
     */
    @GET("upgrade/file")
    Call<String> queryUpgradeFile(@Header(Constant.JL_HEADER_APPKEY) String apiKey,
                                  @Header(Constant.JL_HEADER_NONCE) String nonce,
                                  @Header(Constant.JL_HEADER_TIMESTAMP) String timestamp,
                                  @Header(Constant.JL_HEADER_TOKEN) String token,
                                  @Query("platform") String platform,
                                  @Query("version") String version);

    @FormUrlEncoded
    @POST("license/check")
    Call<String> checkDeviceLicense(@Header(Constant.JL_HEADER_APPKEY) String apiKey,
                                    @Header(Constant.JL_HEADER_NONCE) String nonce,
                                    @Header(Constant.JL_HEADER_TIMESTAMP) String timestamp,
                                    @Field("jl_license") String jlLicense);

    /**
     * Here the token header comes last in the argument list, after the license field, so callers
     * must pass them in that order.
     */
    @FormUrlEncoded
    @POST("license/gain")
    Call<String> gainRealLicense(@Header(Constant.JL_HEADER_APPKEY) String apiKey,
                                 @Header(Constant.JL_HEADER_NONCE) String nonce,
                                 @Header(Constant.JL_HEADER_TIMESTAMP) String timestamp,
                                 @Field("license") String license,
                                 @Header(Constant.JL_HEADER_TOKEN) String token);

    /**
     * This one sends its token as a form field rather than a header, beside both licence texts
     * being compared.
     */
    @FormUrlEncoded
    @POST("license/mismatch")
    Call<String> notifyServerLicenseNotMatch(@Header(Constant.JL_HEADER_APPKEY) String apiKey,
                                             @Header(Constant.JL_HEADER_NONCE) String nonce,
                                             @Header(Constant.JL_HEADER_TIMESTAMP) String timestamp,
                                             @Field("jl_license") String jlLicense,
                                             @Field("jl_license_token") String token,
                                             @Field("device_save_license") String deviceSaveLicense,
                                             @Field("service_gen_license") String serviceGenLicense);
}
