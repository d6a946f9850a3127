/*
 * Stand-in for the JustPay payment server and the card server, on 127.0.0.1:5601.
 * POST /justpay/pay prints the body and answers 200 with it; GET /card prints the mobile and the
 * decoded msg of its query and answers one plain-text line built from them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServersStandIn {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5601), 0);
        server.createContext("/justpay/pay", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println(new StringBuilder("JUSTPAY POST >> ").append(new String(body, StandardCharsets.UTF_8)).toString());
            answer(ex, body);
        });
        server.createContext("/card", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println(new StringBuilder("CARD GET >> mobile=").append(q.get("mobile")).append(" msg=").append(q.get("msg")).toString());
            String line = new StringBuilder("CARD SERVER ").append(q.get("mobile")).append(" ").append(q.get("msg")).toString();
            answer(ex, line.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Stand-in servers listening on http://127.0.0.1:5601");
    }

    private static void answer(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
