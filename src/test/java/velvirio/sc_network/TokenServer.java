/*
 * Starts a com.sun HttpServer on a loopback port chosen by the system as soon as it is
 * constructed. url() gives the base URL Retrofit needs, and stop() frees the port. The two paths
 * in Service both reach the same catch-all handler.
 */
package velvirio.sc_network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

/** Test server on 127.0.0.1: answers each GET with "hit N" and records its token header ("" if none). */
public class TokenServer {
    public interface Service {
        @GET("echo")
        Call<ResponseBody> echo();

        /**
         * RequestApiTest's offline test expects this call to be served from the cache once the
         * network is gone, despite this request header.
         */
        @Headers("Cache-Control: max-age=0")
        @GET("cached")
        Call<ResponseBody> cached();
    }

    /**
     * Synchronized because the handler adds to it on the server's thread while tests read it on
     * their own.
     */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public TokenServer() throws IOException {
        // Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = exchange.getRequestHeaders().getFirst("token");
                tokens.add(token == null ? "" : token);
                // The count is taken after adding, so the first request gets "hit 1" and the
                // second "hit 2".
                byte[] body = ("hit " + tokens.size()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
