/*
 * Stand-in for the app's HTTP backend (the call-result callback of SIPUtil.sipCallback, the
 * face-verify sign server of SignUseCase and, through ContactsApi, the contacts server), on
 * com.sun.net.httpserver at 127.0.0.1.
 * Start: java stubs.backend.HttpBackend port [contactsJson]
 */
package stubs.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpBackend {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    private HttpBackend(HttpServer server) {
        this.server = server;
    }

    public static HttpBackend start(int port, File contactsJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final HttpBackend backend = new HttpBackend(server);
        server.createContext("/call_api/sipCallback", backend::sipCallback);
        server.createContext("/lfzwt_app_api/oapi/v1/txrlhs/sign", HttpBackend::sign);
        if (contactsJson != null) {
            ContactsApi.register(server, contactsJson);
        }
        server.start();
        System.out.println("HttpBackend on 127.0.0.1:" + server.getAddress().getPort());
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Query string (decoded) of each sipCallback received, in order. */
    public List<String> callbacks() {
        return new ArrayList<>(callbacks);
    }

    private void sipCallback(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        callbacks.add(query);
        System.out.println("sipCallback " + query);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("code", "0");
        answer.put("msg", "ok");
        reply(exchange, answer);
    }

    /** The sign is the upper-case SHA-1 hex of appId, nonceStr and userId, sorted and joined. */
    private static void sign(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        Map<String, String> answer = new LinkedHashMap<>();
        for (String name : new String[] {"appId", "nonceStr", "userId"}) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                answer.put("code", "1");
                answer.put("msg", "missing " + name);
                reply(exchange, answer);
                return;
            }
        }
        String[] values = {params.get("appId"), params.get("nonceStr"), params.get("userId")};
        Arrays.sort(values);
        answer.put("code", "0");
        answer.put("msg", "ok");
        answer.put("data", sha1(String.join("", values)));
        reply(exchange, answer);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        return ContactsApi.query(exchange.getRequestURI().getRawQuery());
    }

    private static void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
    }
}
