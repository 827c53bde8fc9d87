/*
 * Hands out one Retrofit-backed ApiService, built with OkHttp timeouts, the RxJava call adapter
 * and the Gson converter.
 */
package com.nortania.nobali.utils.client;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求入口: Retrofit + RxJava + Gson
 */
public class ApiManager {

    private static ApiService sApiService;
    // 创建sApiService时的服务器地址, 地址改了就重新创建
    private static String sBaseUrl;

    public static synchronized ApiService getApiService() {
        String baseUrl = IConstants.getBaseUrl();
        // Builds a new service when none exists yet, or when IConstants.getBaseUrl differs from
        // the URL the cached one was built with. synchronized keeps two threads from building at
        // the same time.
        if (sApiService == null || !baseUrl.equals(sBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            // Retrofit rejects a base URL whose path does not end in "/", and every relative path
            // in ApiService is resolved against it.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            sApiService = retrofit.create(ApiService.class);
            sBaseUrl = baseUrl;
        }
        return sApiService;
    }
}
