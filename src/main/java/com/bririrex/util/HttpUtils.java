/*
 * Sends fire-and-forget HTTP requests, each on a new thread. GET only logs the status code. POST
 * sends a form body and hands the response text or the error to a listener.
 */
package com.bririrex.util;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Plain HTTP calls, each on a background thread.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    public interface HttpCallbackListener {
        void onFinish(String response);

        void onError(Exception e);
    }

    /**
     * Nothing is returned to the caller. The response code, or the failure, is only written to the
     * log.
     */
    public static void get(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    Log.d(TAG, "GET " + url + " : " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "GET " + url + " failed", e);
                }
            }
        }).start();
    }

    /**
     * The listener is called on the request's own background thread, not on the main thread.
     */
    public static void post(final String url, final String params, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(params.getBytes("UTF-8"));
                    }
                    try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                        // The \A delimiter makes the whole body a single token. An empty body
                        // gives an empty string.
                        listener.onFinish(in.useDelimiter("\\A").hasNext() ? in.next() : "");
                    }
                } catch (Exception e) {
                    // Any failure ends up here: a bad URL, a connection error, an error status
                    // that makes getInputStream throw, or a null params value.
                    listener.onError(e);
                }
            }
        }).start();
    }
}
