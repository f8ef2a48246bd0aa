package com.mitetix.admixerssp.support;

import android.content.Context;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.common.Constants;
import com.mitetix.admixerssp.common.command.BaseCommand;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request (GET, or POST with body) on the command pool. The completion, on the main
 * thread, carries an AdResponse: a JSON reply parsed by JSONUtils.parseResponse, any other reply
 * (VAST XML, an empty tracker reply) as errorCode 0 with body {"data": text}, an HTTP error as its
 * status code and a network failure as -1. Failures are retried setRetryCount times, a second apart.
 */
public class HttpRequestCommand extends BaseCommand {
    private static final String TAG = "HttpRequestCommand";

    public String method = "GET";
    public String body;
    protected final Context context;
    protected String url;
    protected int retryCount = 0;
    /** 1: fire-and-forget, the reply is not parsed. */
    protected int requestMode = 0;

    public HttpRequestCommand(Context context, CommandCallback listener) {
        this.context = context;
        if (listener != null) {
            this.onCommandCompletedListenerRef = new WeakReference<>(listener);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRequestMode(int requestMode) {
        this.requestMode = requestMode;
    }

    @Override
    public void handleCommand() {
        AdResponse response = request();
        for (int attempt = 0; attempt < retryCount && !cancelled && isRetryable(response.errorCode); attempt++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            response = request();
        }
        setData(toData(response));
        super.handleCommand();
    }

    /** What the completion carries; the older HttpCommand hands on its own response bean. */
    protected Object toData(AdResponse response) {
        return response;
    }

    private static boolean isRetryable(int code) {
        return code == -1 || code >= 500;
    }

    private AdResponse request() {
        AdResponse response = new AdResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout((int) Constants.timeoutMillis);
            conn.setReadTimeout((int) Constants.timeoutMillis);
            conn.setRequestMethod(method);
            if ("POST".equals(method) && body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                response.errorCode = status;
                response.errorMsg = "HTTP " + status;
                return response;
            }
            String text = read(conn.getInputStream());
            if (requestMode == 1) {
                return response;
            }
            if (text.trim().startsWith("{")) {
                return JSONUtils.parseResponse(text, false);
            }
            response.body = new JSONObject().put("data", text);
        } catch (Exception e) {
            AdMixerLog.w(TAG, "request failed: %s", e.getMessage());
            response.errorCode = -1;
            response.errorMsg = String.valueOf(e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
