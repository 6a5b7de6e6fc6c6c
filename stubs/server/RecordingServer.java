// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 (a random
// port) that receives synced locations and uploaded logs, records each request's body, and
// answers every POST with the status it is set to (200 unless told otherwise).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RecordingServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    private volatile int status = 200;

    public RecordingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                bodies.add(new String(body, StandardCharsets.UTF_8));
                notifyAll();
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The bodies received so far, waiting up to timeoutMillis for at least count of them. */
    public synchronized List<String> awaitBodies(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (bodies.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(bodies);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
