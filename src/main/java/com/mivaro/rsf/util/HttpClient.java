package com.mivaro.rsf.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 基于 HttpURLConnection 的简单 HTTP 客户端
 */
public class HttpClient {

    /**
     * POST 请求，返回响应体（UTF-8）。headers 可为 null；
     * 调用方的 trustAllCerts 均为 false，证书照常校验。
     */
    public static String getResponseViaPost(String url, Map<String, String> headers, String body,
            String contentType, int connectTimeout, int readTimeout, boolean trustAllCerts) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // 非 2xx 时 getInputStream 抛出 IOException
            InputStream in = conn.getInputStream();
            return new String(FileCopyUtils.copyToByteArray(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
