// Stand-in for the fintech SDK's client: posts the parameters to domain + path, parses {"status","data"} JSON replies.
package com.kingdee.fintech.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.fintech.request.base.DefaultKdRequest;
import com.kingdee.fintech.response.api.KdResponse;
import com.kingdee.fintech.support.app.AppConfig;

public class DefaultKdClient {
    private final AppConfig appConfig;

    public DefaultKdClient(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public <T> KdResponse<T> execute(DefaultKdRequest<T> request) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : request.getParams().entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        URL url = new URL(appConfig.getDomain() + request.getRequestInfo().getPath());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = is.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                }
            }
            JSONObject reply = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return new KdResponse<>(reply.getString("status"),
                    reply.getObject("data", request.getRequestInfo().getResponseClass()));
        } finally {
            conn.disconnect();
        }
    }
}
