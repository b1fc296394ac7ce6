package com.sl.whale.api;

import com.google.gson.GsonBuilder;
import com.sl.whale.ktv.data.ChorusInfo;
import com.sl.whale.ktv.data.NullChorusInfoAdapter;
import com.sl.whale.user.util.TokenManager;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the retrofit services of the backend. The backend's address is a setting: whoever
 * starts the app (the start command, a test) sets it with {@link #setBaseUrl} before the first
 * service is made. Each request carries the stored login token in the {@code token} header. A
 * work's {@code chorusInfo} that is empty or malformed reads as an empty ChorusInfo.
 */
public class ApiClient {
    private static String sBaseUrl;
    private static ApiClient sInstance;

    private final Retrofit mRetrofit;

    public static synchronized void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
        sInstance = null;
    }

    public static synchronized ApiClient getInstance() {
        if (sInstance == null) {
            if (sBaseUrl == null) {
                throw new IllegalStateException("ApiClient.setBaseUrl was not called");
            }
            sInstance = new ApiClient(sBaseUrl);
        }
        return sInstance;
    }

    private ApiClient(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String token = TokenManager.getInstance().getToken();
            if (!token.isEmpty()) {
                request = request.newBuilder().header("token", token).build();
            }
            return chain.proceed(request);
        }).build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(ChorusInfo.class, new NullChorusInfoAdapter()).create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
    }

    public <T> T create(Class<T> service) {
        return mRetrofit.create(service);
    }
}
