package iplookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the IP lookup service that device.DeviceInfoReader asks for the device's address
 * (the setting ip_lookup_url), on 127.0.0.1: a GET of /my-ip answers {"ip": "<the caller's
 * address>"}.
 */
public final class IpLookupServer implements AutoCloseable {
    private final HttpServer server;

    public IpLookupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/my-ip", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
