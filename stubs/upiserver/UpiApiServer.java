package upiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the UPI SDK's API server, on 127.0.0.1: serves the mandate, reverse penny drop and
 * payment status GETs from the records that a run puts in, as JSON. A call without a bearer token
 * is refused with 403, an unknown id answers 404, and a record can be set to fail with any code.
 */
public final class UpiApiServer implements AutoCloseable {
    private static final String MANDATE = "/v3/client/public/mandate/upi/";
    private static final String PENNY_DROP = "/v3/client/public/kyc/reverse_penny_drop/init/";
    private static final String PAYMENT = "/v3/client/public/upi/";

    private final Map<String, Object> records = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public UpiApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A mandate as GET mandate/upi/{id} returns it. */
    public void putMandate(String id, Object mandate) {
        records.put(MANDATE + id, mandate);
    }

    /** A reverse penny drop as GET reverse_penny_drop/init/{id} returns it. */
    public void putPennyDrop(String id, Object pennyDrop) {
        records.put(PENNY_DROP + id, pennyDrop);
    }

    /** A payment's state as GET upi/{transactionRef} returns it. */
    public void putPayment(String transactionRef, Object payment) {
        records.put(PAYMENT + transactionRef, payment);
    }

    /** Makes the calls for this id (any of the three) answer with the given HTTP code. */
    public void fail(String id, int code) {
        failures.put(id, code);
    }

    /** How many calls this path (such as "v3/client/public/upi/R1") has had. */
    public int hits(String path) {
        return hits.getOrDefault("/" + path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        String id = path.substring(path.lastIndexOf('/') + 1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Object record = records.get(path);
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            reply(exchange, 403, error("UNAUTHORIZED", "Invalid client credentials"));
        } else if (failures.containsKey(id)) {
            reply(exchange, failures.get(id), error("FAILED", "Request failed for " + id));
        } else if (!"GET".equals(exchange.getRequestMethod()) || record == null) {
            reply(exchange, 404, error("NOT_FOUND", "No record found for " + id));
        } else {
            reply(exchange, 200, record);
        }
    }

    private static Map<String, String> error(String code, String message) {
        Map<String, String> body = new HashMap<>();
        body.put("code", code);
        body.put("message", message);
        return body;
    }

    private void reply(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
