// Stand-in for the tracking server, which can't be had here: it takes the two requests that
// TraceAgent sends, prints each on one line and answers 200. Plain JDK, on 127.0.0.1 only.
// Start: java stubs/TrackingServer.java PORT

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class TrackingServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            int status = 200;
            if (route.equals("GET /conversion/")) {
                Map<String, String> values = new LinkedHashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
                System.out.println("conversion " + values);
            } else if (route.equals("POST /event/index.php")) {
                System.out.println("events " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("tracking stand-in listening on http://127.0.0.1:" + port + "/");
    }
}
