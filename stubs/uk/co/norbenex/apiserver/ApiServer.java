// Stands in for the app's API server (ApiAgent's hosts are placeholders): a small loopback server with just the
// endpoints the app calls. POST .../data/save keeps the posted records and answers 204 with "I-Am: PSYT" (what
// SyncStore's sync takes as saved); GET .../insights answers the insights JSON it was started with and its ETag,
// or 304 when If-None-Match is that ETag; anything else is 404.
// Start: java -cp target/classes uk.co.norbenex.apiserver.ApiServer [insights.json] [port]
// and run the app with -Dapi.url=<the URL it prints>.
package uk.co.norbenex.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    /** The bodies posted to data/save, in order. */
    public final List<String> saved = new CopyOnWriteArrayList<>();
    /** "METHOD path status" of each request answered. */
    public final List<String> answered = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final byte[] insights;
    private final String etag;

    public ApiServer(String insights, int port) throws IOException {
        this.insights = insights.getBytes(StandardCharsets.UTF_8);
        etag = "\"" + Integer.toHexString(insights.hashCode()) + "\"";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = 404;
        if (method.equals("POST") && path.endsWith("/data/save")) {
            saved.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("I-Am", "PSYT");
            status = 204;
        } else if (method.equals("GET") && path.endsWith("/insights")) {
            exchange.getResponseHeaders().set("ETag", etag);
            status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
            body = status == 200 ? insights : null;
        }
        answered.add(method + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        String insights = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : "[]";
        ApiServer server = new ApiServer(insights, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("API server at " + server.url() + "; run the app with -Dapi.url=" + server.url());
    }
}
