// Stand-in for the external system's token service: issues a fresh random token to its one configured client.
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST {@value #PATH} with the form parameters client_id and client_secret. The configured client (system
 * properties tctrc.token.clientId / tctrc.token.clientSecret) gets HTTP 200 {"status":"200","data":{"token":"..."}},
 * any other gets HTTP 401 {"status":"401"}. The port comes from tctrc.token.port.
 */
public class TokenServer {
    public static final String PATH = "/oauth/token";
    private static HttpServer server;

    public static int configuredPort() {
        return Integer.getInteger("tctrc.token.port", 18089);
    }

    public static synchronized HttpServer start(int port) throws IOException {
        stop();
        String clientId = System.getProperty("tctrc.token.clientId", "tctrc");
        String clientSecret = System.getProperty("tctrc.token.clientSecret", "tctrc-secret");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext(PATH, exchange -> {
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            JSONObject reply = new JSONObject();
            int code;
            if (clientId.equals(params.get("client_id")) && clientSecret.equals(params.get("client_secret"))) {
                code = 200;
                JSONObject data = new JSONObject();
                data.put("token", UUID.randomUUID().toString().replace("-", ""));
                reply.put("data", data);
            } else {
                code = 401;
            }
            reply.put("status", String.valueOf(code));
            send(exchange, code, reply.toJSONString());
        });
        s.start();
        server = s;
        return s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
