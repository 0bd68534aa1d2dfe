/*
 * Builds GET and POST requests, with an optional URL-encoded query string, and runs them on one
 * client with a 10 s connect timeout and 30 s read and write timeouts. closing wraps each caller's
 * callback: it passes failures straight through and closes the response in a finally block after
 * onResponse, even when onResponse throws.
 */
package com.rd.automat.net;

import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One shared OkHttp client for NetApi. Calls are asynchronous: the callback runs on an OkHttp
 * worker thread, not the main thread. The response is closed once onResponse returns, whether or
 * not the callback read its body.
 */
public class OkHttpUtil {

    /**
     * One client for the whole process, so calls share its connection pool and threads.
     */
    private static final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void get(String url, Callback responseCallback) {
        Request request = new Request.Builder().url(url).build();
        mOkHttpClient.newCall(request).enqueue(closing(responseCallback));
    }

    public static void post(String url, RequestBody body, Callback responseCallback) {
        Request request = new Request.Builder().url(url).post(body).build();
        mOkHttpClient.newCall(request).enqueue(closing(responseCallback));
    }

    private static Callback closing(final Callback responseCallback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseCallback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body must be read inside onResponse, because the stream is closed once it
                // returns.
                try {
                    responseCallback.onResponse(call, response);
                } finally {
                    response.close();
                }
            }
        };
    }

    /**
     * url?name1=value1&name2=value2, names and values URL-encoded.
     */
    public static String attachHttpGetParams(String url, List<BasicNameValuePair> params) {
        // Params are appended in list order, and an empty list returns url unchanged. The first
        // param gets '?', so url must not already hold a query. E.g. [a=1, b=x y] gives
        // url?a=1&b=x+y.
        StringBuilder sb = new StringBuilder(url);
        for (int i = 0; i < params.size(); i++) {
            BasicNameValuePair param = params.get(i);
            sb.append(i == 0 ? "?" : "&").append(encode(param.getName())).append("=").append(encode(param.getValue()));
        }
        return sb.toString();
    }

    /**
     * url?name=value, URL-encoded.
     */
    public static String attachHttpGetParam(String url, String name, String value) {
        return url + "?" + encode(name) + "=" + encode(value);
    }

    private static String encode(String s) {
        // A null name or value becomes an empty string, e.g. value null gives "name=".
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so in practice this fallback to the raw text is not
            // reached.
            return s;
        }
    }
}
