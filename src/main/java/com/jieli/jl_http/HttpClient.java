/*
 * Sends signed HTTP requests for firmware upgrade lookups and device license checks through one
 * shared Retrofit HttpApi, and reports each outcome to an IActionListener on the main thread. Each
 * request method reads the API key and secret from app metadata through ApiUtil, takes a JL_MD5
 * timestamp and nonce, rejects empty required inputs, then enqueues the call. A 2xx body goes
 * through fromJsonString into a BaseResponse whose status picks success or error; non-2xx replies,
 * transport failures and unparsable bodies become error codes. State shared across calls is the
 * singleton, the token sent with upgrade queries and the licenseToken kept from the last
 * successful license check.
 */
package com.jieli.jl_http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jieli.jl_http.bean.BaseResponse;
import com.jieli.jl_http.bean.LicenseResponse;
import com.jieli.jl_http.bean.UpgradeResponse;
import com.jieli.jl_http.converter.gson.GsonConverterFactory;
import com.jieli.jl_http.converter.string.StringConverterFactory;
import com.jieli.jl_http.interceptor.HeaderInterceptor;
import com.jieli.jl_http.interceptor.OkHttpLogging;
import com.jieli.jl_http.interfaces.ClientFunc;
import com.jieli.jl_http.interfaces.HttpApi;
import com.jieli.jl_http.interfaces.IActionListener;
import com.jieli.jl_http.util.ApiUtil;
import com.jieli.jl_http.util.HttpCode;
import com.jieli.jl_http.util.JL_MD5;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Http请求控制中心
 */
public class HttpClient extends ClientFunc {

    private Context mContext;
    private Retrofit mRetrofit;
    private HttpApi mHttpApi;
    private Handler mHandler;
    /**
     * Sent as the token argument of every upgrade query; starts empty.
     */
    private String token = "";
    /**
     * Holds the message of the last successful checkDeviceLicense reply and keeps its old value
     * when a check fails.
     */
    private String licenseToken = "";

    private static HttpClient instance;

    /**
     * Double-checked creation: the arguments, including ctx, only matter for the call that builds
     * the instance, and later calls return that instance unchanged, so newInstance(ctx, r, c)
     * followed by getInstance(ctx) still uses r.
     */
    public static HttpClient newInstance(Context ctx, Retrofit retrofit, OkHttpClient okHttpClient) {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (null == instance) {
                    instance = new HttpClient(ctx, retrofit, okHttpClient);
                }
            }
        }
        return instance;
    }

    /**
     * Passing nulls means a first creation through here uses the default OkHttpClient and the
     * default Retrofit.
     */
    public static HttpClient getInstance(Context ctx) {
        return newInstance(ctx, null, null);
    }


    private HttpClient(Context ctx, Retrofit retrofit, OkHttpClient okHttpClient) {
        // Throwing here leaves the static instance null, so a later call with a valid context can
        // still build it.
        if (null == ctx) {
            throw new NullPointerException("context can not be empty.");
        }
        mContext = ctx;

        OkHttpClient mClient;
        // The chosen client only takes effect through the default Retrofit built below; a supplied
        // Retrofit keeps whatever client it was built with.
        if (null == okHttpClient) {
            mClient = getDefaultOkHttpClient();
        } else {
            mClient = okHttpClient;
        }

        if (null == retrofit) {
            // Retrofit asks converter factories in the order they were added, so the string
            // factory is offered each body type before Gson.
            mRetrofit = new Retrofit.Builder()
                    .baseUrl("https://service.example/")
                    .addConverterFactory(StringConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create()
                    ).client(mClient)
                    .build();
        } else {
            mRetrofit = retrofit;
        }

        // Bound to the main looper, so listener callbacks run on the UI thread whatever thread the
        // network callback used.
        mHandler = new Handler(Looper.getMainLooper());

        mHttpApi = mRetrofit.create(HttpApi.class);
    }


    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    public String getToken() {
        return token;
    }

    public String getLicenseToken() {
        return licenseToken;
    }

    /**
     * Keeps up to 5 idle connections for 30 seconds and gives connect, read and write 5 seconds
     * each. The logging interceptor is added first, so it sees each request before
     * HeaderInterceptor handles it, and at BODY level it logs full request and response bodies.
     */
    public OkHttpClient getDefaultOkHttpClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new OkHttpLogging());
        // 设置 Debug Log 模式
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        return new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS))
                .addInterceptor(interceptor)
                .addInterceptor(new HeaderInterceptor())
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Looks up upgrade files for a platform and version; the outcome arrives asynchronously as an
     * UpgradeResponse array or an error code and message.
     */
    @Override
    public void queryUpgradeFile(final String platform, final String version, final IActionListener<UpgradeResponse[]> listener) {
        if (null == mHttpApi) {
            notifyErrorEvent(listener, HttpCode.ERR_CLIENT_INIT, HttpCode.translateErrorMsg(HttpCode.ERR_CLIENT_INIT));
            return;
        }

        final String apiKey = ApiUtil.getMetaMsg(mContext, ApiUtil.JL_API_KEY);
        String secretKey = ApiUtil.getMetaMsg(mContext, ApiUtil.JL_API_SECRET_KEY);
        String mTime = JL_MD5.getJLTimestamp();
        // Only the API key, platform and version are checked for emptiness; the secret key goes
        // into the nonce unchecked.
        if (ApiUtil.checkIsEmpty(apiKey)
                || ApiUtil.checkIsEmpty(platform)
                || ApiUtil.checkIsEmpty(version)) {
            notifyErrorEvent(listener, HttpCode.ERR_PARAMS, HttpCode.translateErrorMsg(HttpCode.ERR_PARAMS));
            return;
        }
        // The nonce is derived from the key, secret and the same timestamp sent with the request,
        // so mTime must be the value passed alongside it.
        String nonceStr = JL_MD5.getJLNonce(apiKey, secretKey, mTime);
        mHttpApi.queryUpgradeFile(apiKey, nonceStr, mTime, token, platform, version).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // HTTP-level success only; the body still carries its own status, checked after
                // parsing.
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = fromJsonString(response.body(), UpgradeResponse.class);
                    if (null == baseResponse) {
                        notifyErrorEvent(listener,
                                HttpCode.ERROR_SERVER_RESPONSE,
                                HttpCode.translateErrorMsg(HttpCode.ERROR_SERVER_RESPONSE));
                        return;
                    }
                    // Business-level status from the body, separate from the HTTP code.
                    if (baseResponse.isSuccessful()) {
                        // The cast holds because fromJsonString parses a successful
                        // UpgradeResponse reply as an array.
                        UpgradeResponse[] upgradeResponse = (UpgradeResponse[]) baseResponse.getMessage();
                        notifySuccessEvent(listener, upgradeResponse);
                    } else {
                        String msg = (String) baseResponse.getMessage();
                        notifyErrorEvent(listener, baseResponse.getStatus(), msg);
                    }
                } else {
                    // For example a 404 reply is reported as "response code : 404".
                    notifyErrorEvent(
                            listener,
                            HttpCode.ERROR_NETWORK_RESPONSE,
                            "response code : " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // Transport failures such as timeouts land here; the throwable's message may be
                // null.
                notifyErrorEvent(listener, HttpCode.ERROR_NETWORK_EXCEPTION, t.getMessage());
            }
        });
    }

    /**
     * Asks the server about a device identifier and, on success, stores and returns the message
     * string as licenseToken. Errors use the numeric codes 1000 to 1004, each translated by
     * HttpCode.
     */
    @Override
    public void checkDeviceLicense(final String deviceIdentifyStr, final IActionListener<String> listener) {
        if (null == mHttpApi) {
            notifyErrorEvent(listener, 1000, HttpCode.translateErrorMsg(1000));
            return;
        }

        final String apiKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_key");
        String secretKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_secret_key");
        String mTime = JL_MD5.getJLTimestamp();
        if (ApiUtil.checkIsEmpty(apiKey) || ApiUtil.checkIsEmpty(deviceIdentifyStr)) {
            notifyErrorEvent(listener, 1001, HttpCode.translateErrorMsg(1001));
            return;
        }
        String nonceStr = JL_MD5.getJLNonce(apiKey, secretKey, mTime);
        mHttpApi.checkDeviceLicense(apiKey, nonceStr, mTime, deviceIdentifyStr).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = fromJsonString(response.body(), String.class);
                    if (null == baseResponse) {
                        notifyErrorEvent(listener,
                                1004,
                                HttpCode.translateErrorMsg(1004));
                        return;
                    }
                    if (baseResponse.isSuccessful()) {
                        // Stored before the listener is posted, so getLicenseToken already returns
                        // the new value when onSuccess runs.
                        licenseToken = (String) baseResponse.getMessage();
                        notifySuccessEvent(listener, licenseToken);
                    } else {
                        String msg = (String) baseResponse.getMessage();
                        notifyErrorEvent(listener, baseResponse.getStatus(), msg);
                    }
                } else {
                    notifyErrorEvent(
                            listener,
                            1003,
                            "response code : " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                notifyErrorEvent(listener, 1002, t.getMessage());
            }
        });
    }

    /**
     * Exchanges a device identifier and a token for a LicenseResponse. The token parameter shadows
     * the field, so the caller's value is sent, not the field.
     */
    @Override
    public void gainRealLicense(String deviceIdentifyStr, String token, final IActionListener<LicenseResponse> listener) {
        if (null == mHttpApi) {
            notifyErrorEvent(listener, 1000, HttpCode.translateErrorMsg(1000));
            return;
        }

        final String apiKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_key");
        String secretKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_secret_key");
        if (ApiUtil.checkIsEmpty(apiKey) || ApiUtil.checkIsEmpty(deviceIdentifyStr)) {
            notifyErrorEvent(listener, 1001, HttpCode.translateErrorMsg(1001));
            return;
        }
        // An empty token is reported with its own code, 1005, apart from the 1001 used for a
        // missing key or identifier.
        if (ApiUtil.checkIsEmpty(token)) {
            notifyErrorEvent(listener, 1005, HttpCode.translateErrorMsg(1005));
            return;
        }
        // Unlike the other requests, the timestamp is taken only after validation passes.
        String mTime = JL_MD5.getJLTimestamp();
        String nonceStr = JL_MD5.getJLNonce(apiKey, secretKey, mTime);
        mHttpApi.gainRealLicense(apiKey, nonceStr, mTime, deviceIdentifyStr, token).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = fromJsonString(response.body(), LicenseResponse.class);
                    if (null == baseResponse) {
                        notifyErrorEvent(listener,
                                1004,
                                HttpCode.translateErrorMsg(1004));
                        return;
                    }
                    if (baseResponse.isSuccessful()) {
                        // fromJsonString parses a successful LicenseResponse reply as a single
                        // object, so this cast holds.
                        LicenseResponse data = (LicenseResponse) baseResponse.getMessage();
                        notifySuccessEvent(listener, data);
                    } else {
                        String msg = (String) baseResponse.getMessage();
                        notifyErrorEvent(listener, baseResponse.getStatus(), msg);
                    }
                } else {
                    notifyErrorEvent(
                            listener,
                            1003,
                            "response code : " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                notifyErrorEvent(listener, 1002, t.getMessage());
            }
        });
    }


    /**
     * Reports to the server that a device's saved license and the server's license differ; all
     * five strings plus the API key must be non-empty, and any empty one yields 1001.
     */
    @Override
    public void notifyServerLicenseNotMatch(String jlLicense, String token, String devSaveLicense, String serverResponseLicense, final IActionListener<String> listener) {
        if (null == mHttpApi) {
            notifyErrorEvent(listener, 1000, HttpCode.translateErrorMsg(1000));
            return;
        }

        final String apiKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_key");
        String secretKey = ApiUtil.getMetaMsg(mContext, "com.jieli.api_secret_key");

        if (ApiUtil.checkIsEmpty(apiKey)
                || ApiUtil.checkIsEmpty(jlLicense)
                || ApiUtil.checkIsEmpty(token)
                || ApiUtil.checkIsEmpty(devSaveLicense)
                || ApiUtil.checkIsEmpty(serverResponseLicense)) {
            notifyErrorEvent(listener, 1001, HttpCode.translateErrorMsg(1001));
            return;
        }
        String mTime = JL_MD5.getJLTimestamp();
        String nonceStr = JL_MD5.getJLNonce(apiKey, secretKey, mTime);
        mHttpApi.notifyServerLicenseNotMatch(apiKey, nonceStr, mTime, jlLicense, token, devSaveLicense, serverResponseLicense).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = fromJsonString(response.body(), String.class);
                    if (null == baseResponse) {
                        notifyErrorEvent(listener,
                                1004,
                                HttpCode.translateErrorMsg(1004));
                        return;
                    }
                    if (baseResponse.isSuccessful()) {
                        // A success here carries a String payload, since String.class selects the
                        // text type token.
                        String msg = (String) baseResponse.getMessage();
                        notifySuccessEvent(listener, msg);
                    } else {
                        String msg = (String) baseResponse.getMessage();
                        notifyErrorEvent(listener, baseResponse.getStatus(), msg);
                    }
                } else {
                    notifyErrorEvent(listener, 1003, "response code : " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                notifyErrorEvent(listener, 1002, t.getMessage());
            }
        });
    }


    /**
     * Drops every callback still queued on the main handler, so listeners of finished requests
     * that have not run yet are never called. Clearing instance makes the next getInstance or
     * newInstance build a new client, while requests already in flight on this object still post
     * through mHandler.
     */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mContext = null;
        instance = null;
    }

    /**
     * Posts onSuccess to the main thread; a null listener is accepted and the result is then
     * dropped when the runnable runs.
     */
    private <T> void notifySuccessEvent(final IActionListener listener, final T obj) {
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onSuccess(obj);
                    }
                }
            });
        }
    }

    /**
     * Same delivery path as notifySuccessEvent, carrying onError with the given code and message.
     */
    private void notifyErrorEvent(final IActionListener listener, final int code, final String msg) {
        if (null != mHandler) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onError(code, msg);
                    }
                }
            });
        }
    }

    /**
     * Returns null for an empty body or any parse error, and callers turn that into 1004. The
     * payload type of a success is chosen from clazz: UpgradeResponse becomes an array,
     * LicenseResponse a single object, and anything else a String message; a refusal's message is
     * a String. A new response type needs its own branch here.
     */
    private BaseResponse fromJsonString(String jsonStr, Class clazz) {
        // An empty or null body is treated like a parse failure.
        if (ApiUtil.checkIsEmpty(jsonStr)) {
            return null;
        }
        try {
            TypeToken typeToken;
            // Matches the exact class only; a subclass of UpgradeResponse or LicenseResponse falls
            // to the String branch.
            if (clazz.equals(UpgradeResponse.class)) {
                typeToken = new TypeToken<BaseResponse<UpgradeResponse[]>>() {
                };
            } else if (clazz.equals(LicenseResponse.class)) {
                typeToken = new TypeToken<BaseResponse<LicenseResponse>>() {
                };
            } else {
                typeToken = new TypeToken<BaseResponse<String>>() {
                };
            }
            // A refusal carries its reason as text, whatever type a success carries, so the
            // callers' String casts of an error message hold.
            BaseResponse status = new GsonBuilder().create().fromJson(jsonStr, BaseResponse.class);
            // The first parse uses the raw BaseResponse type only to read the status. For example
            // a reply whose status is a failure switches an UpgradeResponse request to the String
            // token, so the second parse yields text instead of an array.
            if (status != null && !status.isSuccessful()) {
                typeToken = new TypeToken<BaseResponse<String>>() {
                };
            }
            // The second parse decodes the same text again with the chosen generic type, so the
            // payload gets its typed form.
            return new GsonBuilder().create().fromJson(jsonStr, typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
