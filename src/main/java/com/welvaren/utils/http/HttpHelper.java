/*
 * Sends each HttpRequest with its method, headers and form-encoded params on a shared thread pool
 * and reports the outcome through HttpCallback. execute queues the work; send opens the
 * HttpURLConnection, writes headers and body and reads the status. readBody drains the matching
 * stream into a UTF-8 string. Callbacks run on the pool thread, not the caller's.
 */
package com.welvaren.utils.http;

import com.welvaren.utils.http.core.error.HttpError;
import com.welvaren.utils.http.core.message.HttpRequest;
import com.welvaren.utils.http.core.message.HttpResponse;
import com.welvaren.utils.http.utils.HttpLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests over HttpURLConnection off the calling thread. A 2xx status gives onSuccess, any
 * other status gives onFailure with that status, and an I/O error gives onFailure with its message.
 */
public class HttpHelper {
    /**
     * Applied to both connecting and reading, so a stalled server fails after up to 15 seconds per
     * phase with an I/O error.
     */
    private static final int TIMEOUT_MS = 15_000;
    private static final HttpHelper INSTANCE = new HttpHelper();

    /**
     * A cached pool makes threads as needed, so requests run in parallel and their callbacks can
     * arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static HttpHelper getInstance() {
        return INSTANCE;
    }

    public void execute(final HttpRequest request, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = send(request);
                } catch (IOException e) {
                    HttpLog.logError(request.getUrl() + " failed: " + e.getMessage());
                    // IO_ERROR (-1) marks that no status arrived; the message is the exception's
                    // text.
                    callback.onFailure(new HttpError(HttpError.IO_ERROR, e.getMessage()));
                    return;
                }
                HttpLog.logInfo(request.getUrl() + " -> " + response.getCode());
                if (response.isSuccess()) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(new HttpError(response.getCode(), "HTTP " + response.getCode()));
                }
            }
        });
    }

    private static HttpResponse send(HttpRequest request) throws IOException {
        HttpLog.logInfo(request.getMethod() + " " + request.getUrl());
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(request.getMethod().name());
            // Set before the request headers, so a header of the same name from the account
            // replaces it.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.getParams().encode().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // Statuses from 400 up are read from the error stream, which can be null; a 401 with
            // no body gives "" and then onFailure("HTTP 401").
            return new HttpResponse(code, readBody(code < 400 ? conn.getInputStream() : conn.getErrorStream()));
        } finally {
            // In finally so the connection is released even when writing or reading throws.
            conn.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding once at the end keeps a multibyte character split across two 4096-byte reads
        // intact.
        return body.toString("UTF-8");
    }
}
