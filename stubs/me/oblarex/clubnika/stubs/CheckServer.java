// Stand-in for the proxy that MainActivity's check goes through: an HTTP server on 127.0.0.1
// answering every request with the status a test chooses, keeping the Proxy-Authorization header
// of the last request.
package me.oblarex.clubnika.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class CheckServer implements AutoCloseable {
    private final HttpServer server;
    public volatile String proxyAuthorization;

    public CheckServer(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String port() {
        return String.valueOf(server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
