/*
 * Gives the data tests a loopback HTTP server and helpers that drive the app's JS context. Each
 * request is stored as a Hit before the test's Handler answers it, and the exchange is closed
 * after that. js evaluates script through JSCoreBridge. until and idle repeat one step: settle the
 * app, move the Robolectric main looper 250 ms, then sleep 50 ms of real time so server and worker
 * threads can make progress.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.liquidplayer.webkit.javascriptcore.JSValue;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;

/** A loopback HTTP server for the data tests: keeps each request and answers with the test's handler. */
final class LocalServer {
    /**
     * index is the zero-based position of this request among all hits, so a handler can vary its
     * answer from call to call.
     */
    interface Handler {
        void answer(HttpExchange exchange, int index) throws IOException;
    }

    /**
     * Method, full request URI with query, headers and body of one request.
     */
    static final class Hit {
        final String method, uri;
        final Headers headers;
        final byte[] body;

        Hit(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            // The body is read in full before the handler runs.
            body = exchange.getRequestBody().readAllBytes();
        }
    }

    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url() reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.add(new Hit(exchange));
            handler.answer(exchange, hits.size() - 1);
            // Closing here ends every exchange, so handlers only write the status, headers and
            // body.
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        // A null body sends length -1, which means no response body.
        byte[] bytes = body == null ? null : body.getBytes();
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Runs script in the app's JS context; its result as JS ToString. */
    static String js(String script) {
        JSValue result = JSCoreBridge.getInstance().eval(script);
        // A null result fails the test with the script in the message.
        assertNotNull("JS failed: " + script, result);
        return result.toString();
    }

    /** Runs the main looper (its clock going on) while OkHttp and the other threads work, until done; at most ~10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so one that is already true returns without
        // advancing the looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void until(String jsCondition) throws InterruptedException {
        until(() -> js(jsCondition).equals("true"));
    }

    /** The same for millis of the main looper's clock, for what must not happen. */
    static void idle(int millis) throws InterruptedException {
        // Integer division: 2000 ms gives 8 steps, and anything under 250 gives none.
        for (int i = 0; i < millis / 250; i++) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        Launch.settle();
        // idleFor runs the main looper tasks that fall due within the 250 ms, so delayed work
        // comes due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Thread.sleep(50);
    }
}
