/*
 * Creates Retrofit services for the member API and the music API, and routes enqueued calls
 * through a callback that separates success from error. Both base URLs are read from
 * RoseWareSharedProvider once, when the class initializes, so the provider and
 * RoseApp.getContext() must be ready before first use, and later changes are not picked up. The
 * two create methods share one lazily built OkHttp builder. request attaches a Context to a
 * RequestEvent and enqueues the call, and RequestEvent passes the outcome to its onListener.
 */
package com.renmeren.roseapplemusic.network;

import android.content.Context;

import com.renmeren.roseapplemusic.common.RoseApp;
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RoseMemberServiceGenerator {

    public static OkHttpClient.Builder httpClient;
    private static Interceptor mLogInterceptor;

    /**
     * Lenient Gson accepts slightly malformed JSON; the base URL is the provider value rebuilt
     * with a trailing slash.
     */
    private static Retrofit.Builder jsonbuild = new Retrofit.Builder()
            .baseUrl(RoseWareSharedProvider.getRoseApiUrl(RoseApp.getContext()))
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    private static Retrofit.Builder jsonMusicbuild = new Retrofit.Builder()
            .baseUrl(RoseWareSharedProvider.getRoseMusicApiUrl(RoseApp.getContext()))
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    public static ArrayList<Call> mNetworkCallArr = new ArrayList<Call>();


    public Context mContext;

    public RoseMemberServiceGenerator(Context context){
        this.mContext = context;
    }
    public static <S> S createMusicService(Class<S> serviceClass) {
        // Whichever create method runs first builds the shared OkHttp builder with 20 second
        // timeouts; the other then reuses it, so any change to httpClient affects both APIs.
        if (httpClient == null){

            httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(20, TimeUnit.SECONDS);
            httpClient.connectTimeout(20, TimeUnit.SECONDS);
            httpClient.writeTimeout(20, TimeUnit.SECONDS);

        }
        Retrofit retrofit = jsonMusicbuild.client(httpClient.build()).build();
        return retrofit.create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass) {
        if (httpClient == null){

            httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(20, TimeUnit.SECONDS);
            httpClient.connectTimeout(20, TimeUnit.SECONDS);
            httpClient.writeTimeout(20, TimeUnit.SECONDS);

        }
        Retrofit retrofit = jsonbuild.client(httpClient.build()).build();
        return retrofit.create(serviceClass);
    }

    /**
     * The context is set before enqueue so that the event already holds it when the asynchronous
     * callback fires.
     */
    public static void request(Call call, Context context, RequestEvent event) {
        event.setContext(context);
        call.enqueue(event);
    }
    public static class RequestEvent implements retrofit2.Callback {
        private onListener mListener;
        private Context mContext;

        public interface onListener {
            void onResponse(Response response);
            void onTotalError(int httpCode, String message);
        }

        public RequestEvent(onListener mListener){
            this.mListener = mListener;
        }

        public void setContext(Context context){
            mContext = context;
        }

        /**
         * Reads the error body, if there is one, as JSON with optional "code" and "message" fields
         * before choosing the listener method. Codes 200 to 204 count as success; any other code
         * goes to onTotalError with the HTTP code and the parsed message. For example, 404 with
         * {"message":"Not found"} gives onTotalError(404, "Not found"). The message stays null
         * when there is no error body or it is not valid JSON, because parse and read failures are
         * only printed.
         */
        @Override
        public void onResponse(Call call, Response response) {
            if (mListener != null) {
                String errorMessage = null;
                String errorCode = null;
                responseLog(call, null);
                try {
                    if (response.errorBody() != null){
                        String errorString = response.errorBody().string();
                        // code, message
                        JSONObject errorbody = new JSONObject(errorString);
                        if (!errorbody.isNull("code")){
                            errorCode = errorbody.getString("code");
                        }
                        if (!errorbody.isNull("message")){
                            errorMessage = errorbody.getString("message");
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.code() >= 200 && response.code() <= 204){
                    mListener.onResponse(response);
                } else{
                    mListener.onTotalError(response.code(),errorMessage);
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            responseLog(call, t);

            if (mListener != null) {
                mListener.onTotalError(0,"failed");
            }
        }

        private void responseLog(Call call, Throwable t) {
            if (t != null) {
                String log = "failed : " + t.getMessage();
            }
        }
    }
}
