/*
 * Both entry points pass the address through resolve and enqueue the call, so the callback runs on
 * OkHttp's background thread. download adds a network interceptor to a derived client, while
 * sendRequest uses the shared client as it is.
 */
package com.video.editor.util;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests to the app's content server, through one OkHttp client. The code names that server by a
 * fixed documentation address (http://203.0.113.x); the system property SERVER_PROPERTY, when set
 * (e.g. "http://127.0.0.1:8080"), points every such address at another server.
 */
public class HttpUtil {

    public static final String SERVER_PROPERTY = "video_editor.server";

    /**
     * One client serves the app; the clients derived from it through newBuilder share its
     * connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Fetches url in the background; reading the body reports its progress to listener. */
    public static void download(String url, final ProgressResponseBody.ProgressListener listener, Callback callback) {
        // The interceptor swaps in a ProgressResponseBody, so progress is reported as the callback
        // reads the body.
        OkHttpClient progressClient = client.newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
            }
        }).build();
        progressClient.newCall(new Request.Builder().url(resolve(url)).build()).enqueue(callback);
    }

    /** Sends a GET of url in the background, or a POST of body if one is given. */
    public static void sendRequest(String url, RequestBody body, Callback callback) {
        Request.Builder request = new Request.Builder().url(resolve(url));
        // Without a body, the builder's default GET stays.
        if (body != null) {
            request.post(body);
        }
        client.newCall(request.build()).enqueue(callback);
    }

    /** The address, its fixed server replaced by the one SERVER_PROPERTY names, if set. */
    static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // Only an address that starts with the fixed server's scheme and host is changed, and the
        // rest of it is kept. The property value is a replaceFirst replacement string, so a $ or \
        // in it is read specially.
        return server == null ? url : url.replaceFirst("^http://203\\.0\\.113\\.\\d+", server);
    }
}
