/*
 * Runs a JDK HttpServer on a free loopback port; every request, whatever its path, goes to handle,
 * which records it with its parsed form body and then waits on the reply queue for that path.
 * Tests queue replies with reply, give the address through url, and wait for requests with take or
 * read requests directly; close stops the server and interrupts any handler still waiting.
 */
package testing;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper standing in for the game's servers: an HTTP server on the loopback address that
 * records each request in {@link #requests} and answers it with the next reply queued for its
 * path. A request with no reply queued waits for one, so a test can answer late or never.
 */
public class LocalServer implements AutoCloseable {

    public static final class Request {
        public final String path;
        public final Headers headers;
        public final Map<String, String> params = new HashMap<>();

        Request(String path, Headers headers, String form) throws IOException {
            this.path = path;
            this.headers = headers;
            // Parses a URL-encoded form body: a pair without '=' or with an empty name is skipped,
            // so an empty body gives no params, and a repeated name keeps its last value.
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final Map<String, BlockingQueue<Object[]>> replies = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each held request its own thread, so one waiting for a reply doesn't
     * block the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; url reads the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public void reply(String path, int status, String body) {
        replies(path).add(new Object[]{status, body});
    }

    public Request take() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    private BlockingQueue<Object[]> replies(String path) {
        return replies.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The request is recorded before the wait, so take() returns while the reply is still
        // pending.
        requests.add(new Request(path, exchange.getRequestHeaders(), form));
        try {
            // After 30 s with no reply, the exchange is closed without any response headers.
            Object[] reply = replies(path).poll(30, TimeUnit.SECONDS);
            if (reply != null) {
                byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
                // An empty body is sent with length -1, which HttpServer takes as no body; 0 would
                // mean chunked.
                exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (InterruptedException ignored) {
            // the server is closing
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        // shutdownNow interrupts handlers still waiting, which end in the InterruptedException
        // branch.
        executor.shutdownNow();
    }
}
