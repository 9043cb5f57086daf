// Replacement for the maker's HTTP helper (not served): a real JSON POST over HttpURLConnection,
// its answer handed to the callback on the main thread.
package com.xr.coresdk.httputils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UrlHttpUtil {

    public static void postJson(final String url, final String json, final Map<String, String> headerMap,
                                final CallBackUtil.CallBackString callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                boolean success = false;
                String result;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    for (Map.Entry<String, String> header : headerMap.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        in.transferTo(body);
                        in.close();
                    }
                    result = body.toString(StandardCharsets.UTF_8);
                    success = code < 400;
                } catch (Exception e) {
                    result = e.toString();
                }
                final int status = code;
                final boolean ok = success;
                final String answer = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callBack.onResponse(answer);
                        } else {
                            callBack.onFailure(status, answer);
                        }
                    }
                });
            }
        }).start();
    }
}
