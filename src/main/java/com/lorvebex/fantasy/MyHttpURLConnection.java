/*
 * Performs one GET on a new named thread and reports the status code and the body, parsed as JSON,
 * to a listener on the main thread through a Handler bound to the context's main looper. Each
 * onConnect call opens its own connection, so one instance can be reused for repeated requests to
 * the same URL.
 */
package com.lorvebex.fantasy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorvebex.fantasy.webview.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台线程GET, 主线程回调结果
 */
public class MyHttpURLConnection {
    private static final String TAG = "MyHttpURLConnection";

    public interface OnHttpResultListener {
        void onResult(int code, JSON result);
    }

    private String url;
    private Handler handler;

    public MyHttpURLConnection(String url, Context context) {
        this.url = url;
        this.handler = new Handler(context.getMainLooper());
    }

    public void onConnect(final OnHttpResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the connection fails before a status is read; the listener then
                // gets -1 with an empty body.
                int code = -1;
                StringBuilder body = new StringBuilder();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    code = connection.getResponseCode();
                    // For error statuses getInputStream throws, so code holds the status while the
                    // body stays empty.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so a body of several lines is joined into
                        // one before parsing.
                        body.append(line);
                    }
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "GET " + url, e);
                }
                final int resultCode = code;
                final JSON result = new JSON(body.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(resultCode, result);
                    }
                });
            }
        }, TAG).start();
    }
}
