/*
 * Stand-in for the app's API server (see README): answers the methods the project calls.
 * Run: java stubs/server/ApiServer.java PORT APP_ID... (it listens on 127.0.0.1 and serves those
 * apps). A request is POST /METHOD with form parameters; the answer is {"response": ...} or
 * {"error": {"code": ..., "message": ...}}. Each accepted request is printed on a line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    /** Push tokens registered per app id. */
    private static final Map<String, Set<String>> registrations = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String appId : Arrays.copyOfRange(args, 1, args.length)) {
            registrations.put(appId, new HashSet<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("listening on " + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String answer;
        Set<String> tokens = registrations.get(params.get("app_id"));
        String token = params.get("push_token");
        if (!method.equals("push.subscribe") && !method.equals("push.unsubscribe")) {
            answer = error(404, "Unknown method " + method);
        } else if (tokens == null) {
            answer = error(403, "Unknown app");
        } else if (token == null || token.isEmpty()) {
            answer = error(400, "push_token is required");
        } else if (method.equals("push.subscribe")) {
            tokens.add(token);
            answer = "{\"response\": 1}";
        } else if (tokens.remove(token)) {
            answer = "{\"response\": 1}";
        } else {
            answer = error(404, "Not subscribed");
        }
        if (answer.startsWith("{\"response\"")) {
            System.out.println(method + " " + params);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String error(int code, String message) {
        return "{\"error\": {\"code\": " + code + ", \"message\": \"" + message + "\"}}";
    }
}
