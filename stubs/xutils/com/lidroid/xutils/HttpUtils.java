/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members that the
 * SDK calls, written from its callers.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a request over HttpURLConnection on a thread of its own and calls back there: onSuccess
 * with the body for a 2xx answer, onFailure otherwise.
 */
public class HttpUtils {

    private static final int TIMEOUT = 15000;

    /**
     * Returns nothing and calls back on its own worker thread, unlike xUtils, which returns an
     * HttpHandler and delivers callbacks on the main thread.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        new Thread() {
            @Override
            public void run() {
                String body;
                int code;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod(method.name());
                    for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (params.getEntity() != null) {
                        conn.setDoOutput(true);
                        try (OutputStream out = conn.getOutputStream()) {
                            params.getEntity().writeTo(out);
                        }
                    }
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? "" : readAll(in);
                    conn.disconnect();
                } catch (Exception e) {
                    callBack.onFailure(new HttpException(e), e.toString());
                    return;
                }
                if (code / 100 == 2) {
                    @SuppressWarnings("unchecked")
                    T result = (T) body;
                    callBack.onSuccess(new ResponseInfo<T>(result));
                } else {
                    // The status code goes only into the message text, whereas xUtils sets it as
                    // the exception code read by getExceptionCode.
                    callBack.onFailure(new HttpException(code + " " + body), body);
                }
            }
        }.start();
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = input.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
