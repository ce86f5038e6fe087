/*
 * Builds one Retrofit service lazily for the configured server and rebuilds it after setServer
 * changes the address. Every request passes two interceptors in order. The first appends the saved
 * login token to the request's form body. The second turns any unsuccessful status into an
 * IOException, so callers only read a body from successful answers.
 */
package com.garravel.spinthebottle.api;

import com.garravel.spinthebottle.utils.LocalStorage;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.net.URLEncoder;

import okio.Buffer;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class APIClient {
    /** The game server's settings; the start and the tests point them at another server. */
    private static String apiUrl = "http://game-server.example";
    private static String socketUrl = "http://game-server.example:3000";

    /**
     * Null until first use and again after setServer; getAPIService fills it under the class lock.
     */
    private static APIService apiService;

    public static synchronized void setServer(String apiUrl, String socketUrl) {
        APIClient.apiUrl = apiUrl;
        APIClient.socketUrl = socketUrl;
        // Dropping the cached service makes the next getAPIService build one for the new base URL;
        // the socket address is only read through getSocketUrl.
        apiService = null;
    }

    public static String getSocketUrl() {
        return socketUrl;
    }

    public static synchronized APIService getAPIService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient();
            // Application interceptors run in the order they are added, so the status check sees
            // the request already carrying the token.
            client.interceptors().add(authTokenInterceptor);
            client.interceptors().add(errorStatusInterceptor);
            apiService = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }

    /**
     * The app passes null for auth_token, so the stored token is added to every form here.
     */
    private static final Interceptor authTokenInterceptor = new Interceptor() {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String token = LocalStorage.getInstance().getStringPreference("AUTH_TOKEN");
            // Requests without a body, or made while logged out, are sent unchanged.
            if (token == null || request.body() == null) {
                return chain.proceed(request);
            }
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            String form = buffer.readUtf8();
            // For example, the body user_id=5 with the token "a b" becomes
            // user_id=5&auth_token=a+b; an empty body becomes just auth_token=a+b.
            form += (form.length() == 0 ? "" : "&") + "auth_token=" + URLEncoder.encode(token, "UTF-8");
            // The new body keeps the original content type and method, so only the form text
            // changes.
            RequestBody body = RequestBody.create(request.body().contentType(), form);
            return chain.proceed(request.newBuilder().method(request.method(), body).build());
        }
    };

    /**
     * The callers read the answer's body, which an HTTP error status leaves null: such an answer
     * fails the call, so that onFailure shows it.
     */
    private static final Interceptor errorStatusInterceptor = new Interceptor() {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            com.squareup.okhttp.Response response = chain.proceed(chain.request());
            if (!response.isSuccessful()) {
                // Closing the unread body releases the connection before the call is failed.
                response.body().close();
                // A 500 answer, for example, reaches onFailure with a message of HTTP 500 followed
                // by the server's status text.
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            return response;
        }
    };
}
