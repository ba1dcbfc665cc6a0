/*
 * Builds Retrofit services for the catalog API with Gson parsing and RxJava2 call adapters. The
 * base URL comes from the system property roseapplemusic.catalog.url, with
 * AppleMusicAPI.API_REST_URL as the fallback, and is fixed when the class loads.
 */
package com.renmeren.roseapplemusic.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppleMusicServiceGenerator {

    public static Interceptor mLogInterceptor;
    public static OkHttpClient.Builder httpClient;
    private static Retrofit.Builder jsonbuild = new Retrofit.Builder()
            .baseUrl(System.getProperty("roseapplemusic.catalog.url", AppleMusicAPI.API_REST_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

    public Context mContext;

    public AppleMusicServiceGenerator(Context context){
        this.mContext = context;
    }

    public static <S> S createService(Class<S> serviceClass) {
        // The OkHttp builder is created once with 20 second read, connect and write timeouts and
        // then reused; each call still builds a fresh client and Retrofit instance from it.
        if (httpClient == null){

            httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(20, TimeUnit.SECONDS);
            httpClient.connectTimeout(20, TimeUnit.SECONDS);
            httpClient.writeTimeout(20, TimeUnit.SECONDS);

        }
        Retrofit retrofit = jsonbuild.client(httpClient.build()).build();
        return retrofit.create(serviceClass);
    }
}
