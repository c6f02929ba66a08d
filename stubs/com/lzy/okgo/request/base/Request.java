package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for OkGo's Request (OkGo is not served here): real HTTP through HttpURLConnection on a
 * worker thread, callbacks on the main thread. POST sends the params as a UTF-8
 * application/x-www-form-urlencoded body; GET appends them to the URL's query.
 */
public class Request<T, R extends Request> {

    private final String method;
    private final String url;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Request(String method, String url) {
        this.method = method;
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    /**
     * Hands out the live LinkedHashMap itself, which SignRulesTest copies from; OkGo's own Request
     * gives an HttpParams object here instead.
     */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    /**
     * On the main thread calls callback.onStart(this), then sends on a worker thread; the answer comes
     * back on the main thread as onSuccess (2xx) or onError (otherwise), then onFinish.
     */
    @SuppressWarnings("unchecked")
    public void execute(StringCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            callback.onStart((Request<String, ? extends Request>) this);
            new Thread(() -> {
                Response<String> response = send();
                mainHandler.post(() -> {
                    if (response.code() >= 200 && response.code() < 300) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                    callback.onFinish();
                });
            }).start();
        });
    }

    private Response<String> send() {
        try {
            String query = encodeParams();
            boolean post = "POST".equals(method);
            String target = url;
            if (!post && !query.isEmpty()) {
                target = url + (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            if (post) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = null;
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = stream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, count);
                    }
                    text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            connection.disconnect();
            return new Response<>(code, text);
        } catch (IOException | RuntimeException ex) {
            // Any failure, including a null param value that URLEncoder rejects, becomes status -1
            // with a null body; OkGo's response also carries the exception that caused it.
            return new Response<>(-1, null);
        }
    }

    private String encodeParams() throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
