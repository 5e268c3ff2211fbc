/*
 * Sends params as a sorted, URL-encoded form body and returns the raw response bytes; any non-2xx
 * status or network failure reaches the caller as IOException.
 */
package cn.uc.paysdk.base.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cn.uc.paysdk.base.util.RequestParamUtil;
import cn.uc.paysdk.core.utils.FileUtils;
import cn.uc.paysdk.lib.config.SdkConfig;

/**
 * Form POST over HttpURLConnection. SdkConfig.serverUrl, when set, replaces the given URL.
 */
public class HttpSender {
    private static final int TIMEOUT_MS = 15000;

    /**
     * The context is neither kept nor used.
     */
    public HttpSender(Context context) {
    }

    public byte[] post(String url, Map<String, String> params) throws IOException {
        String target = TextUtils.isEmpty(SdkConfig.serverUrl) ? url : SdkConfig.serverUrl;
        byte[] body = RequestParamUtil.buildParamString(params, null, true).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the output stream ends the request body before the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // Example: a 404 or 500 throws here, so the error body is never read.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + target);
            }
            return FileUtils.readBytes(conn.getInputStream());
        } finally {
            // Runs on every path, including the thrown status error.
            conn.disconnect();
        }
    }
}
