/*
 * Static helpers that make Retrofit service proxies for a server URL and hand out the one
 * OkHttpClient. Each get call builds a new Retrofit instance and proxy; nothing here caches them,
 * but all of them share the client, which is created on first use. The two interfaces differ only
 * in the converter: Gson turns bodies into Entity models, while the scalars converter returns the
 * body as a String.
 */
package com.client.smarthomeassistant.services;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Builds the clients that reach the Home Assistant server: its REST API through Retrofit and the
 * websocket through one shared OkHttpClient.
 */
public class ServiceProvider {

    /**
     * REST calls answered as Gson models. The token goes in as "Bearer <token>".
     */
    public interface ApiService {
        /**
         * entity_id fills a path segment, which Retrofit URL-encodes.
         */
        @GET("api/states/{entity_id}")
        Call<Entity> getState(@Header("Authorization") String token, @Path("entity_id") String entityId);

        /**
         * start and end are passed as given, so they must already be in a form the server accepts;
         * Retrofit leaves out a query parameter whose value is null, so null for end or
         * minimal_response omits it.
         */
        @GET("api/history/period/{start}")
        Call<ArrayList<ArrayList<Entity>>> getHistory(@Header("Authorization") String token,
                                                      @Path("start") String start,
                                                      @Query("filter_entity_id") String entityId,
                                                      @Query("end_time") String end,
                                                      @Query("minimal_response") String minimalResponse);
    }

    /**
     * REST calls answered as the raw body text.
     */
    public interface RawApiService {
        @GET("api/states")
        Call<String> rawStates(@Header("Authorization") String token);
    }

    private static OkHttpClient webSocketClient;

    private static Retrofit.Builder builder(String url) {
        // Retrofit needs a base URL that ends with a slash; an invalid URL throws here. The REST
        // calls share the websocket's client, its connection pool and threads, rather than each
        // building its own. Callbacks run on the main thread, since they update views; Retrofit
        // only does so by itself when it finds the Dalvik VM.
        return new Retrofit.Builder().baseUrl(url.endsWith("/") ? url : url + "/")
                .client(getWebSocketOkHttpClientInstance())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post);
    }

    public static ApiService getApiService(String url) {
        return builder(url).addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
    }

    public static RawApiService getRawApiService(String url) {
        return builder(url).addConverterFactory(ScalarsConverterFactory.create()).build().create(RawApiService.class);
    }

    /**
     * synchronized so that two threads calling it for the first time cannot each create a client;
     * once made, the client is never replaced.
     */
    public static synchronized OkHttpClient getWebSocketOkHttpClientInstance() {
        if (webSocketClient == null)
            webSocketClient = new OkHttpClient();
        return webSocketClient;
    }
}
