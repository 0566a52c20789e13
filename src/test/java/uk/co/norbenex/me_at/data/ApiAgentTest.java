/*
 * Sends seven requests from JS through singletonProxies.APIAgent.performRequest to a LocalServer
 * and checks both sides: the JSON each callback gets and the raw hit the server recorded. The
 * server answers 500 for paths ending in /fail and 200 otherwise, with a body naming the method it
 * saw, so each body reveals the method actually sent. The base URL comes from the api.url system
 * property, set before Launch.launch. A last request after the server stops covers the error path.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.norbenex.me_at.data.LocalServer.js;
import static uk.co.norbenex.me_at.data.LocalServer.until;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.utils.PSYTIdentifiers;

/** singletonProxies.APIAgent.performRequest through ApiAgent and OkHttp: methods, bodies, headers, answers, failures. */
@RunWith(RobolectricTestRunner.class)
public class ApiAgentTest {
    @Test
    public void performRequestSendsTheRequestAndCallsBackWithTheAnswer() throws Exception {
        LocalServer server = new LocalServer((exchange, index) -> LocalServer.reply(exchange,
                exchange.getRequestURI().getPath().endsWith("/fail") ? 500 : 200, "answer to " + exchange.getRequestMethod()));
        // Every request path below lands under /base on this server.
        System.setProperty("api.url", server.url() + "/base");
        Launch.launch();
        js("var answers = {};"
                + "function ask(name, request) { singletonProxies.APIAgent.performRequest(request, function (response) { answers[name] = JSON.stringify(response); }); }"
                + "ask('get', {path: 'items/list', queryParams: {q: 'a b'}});"
                + "ask('post', {path: 'items', method: 'POST', body: JSON.stringify({x: 1}), headers: {'X-Extra': 'yes', Authorization: 'Basic abc'}});"
                + "ask('update', {path: 'items/1', method: 'UPDATE', body: 'u'});"
                + "ask('delete', {path: 'items/1', method: 'DELETE'});"
                + "ask('gzip', {path: 'packed', method: 'POST', body: 'hello hello', headers: {'Content-Encoding': 'gzip'}});"
                + "ask('put', {path: 'other', method: 'PUT'});"
                + "ask('fail', {path: 'fail'});");
        // Callbacks arrive asynchronously, so this waits until all seven answers are in.
        until("Object.keys(answers).length == 7");
        assertEquals("{\"body\":\"answer to GET\",\"status\":200}", js("answers.get"));
        assertEquals("{\"body\":\"answer to UPDATE\",\"status\":200}", js("answers.update"));
        assertEquals("{\"body\":\"answer to DELETE\",\"status\":200}", js("answers['delete']"));
        assertEquals("{\"body\":\"answer to GET\",\"status\":200}", js("answers.put")); // an unknown method goes as GET
        // A 500 still comes back as body and status, not as an error.
        assertEquals("{\"body\":\"answer to GET\",\"status\":500}", js("answers.fail"));

        // The space in the query value is sent percent-encoded as %20.
        LocalServer.Hit get = hit(server, "GET /base/items/list?q=a%20b"), post = hit(server, "POST /base/items");
        assertEquals(PSYTIdentifiers.appInstallationId(), get.headers.getFirst("Client-UUID"));
        assertEquals("1.3.0.0", get.headers.getFirst("Client-Version"));
        assertEquals("uk.co.norbenex.compassion", get.headers.getFirst("Project"));
        assertTrue(get.headers.getFirst("User-Agent").startsWith("uk.co.norbenex.compassion/1.3.0.0"));
        assertEquals("Bearer null", get.headers.getFirst("Authorization")); // no session token yet
        // The JS Authorization header takes the place of the default Bearer one, and the header
        // list holds that single value.
        assertEquals("[Basic abc]", String.valueOf(post.headers.get("Authorization")));
        assertEquals("yes", post.headers.getFirst("X-Extra"));
        assertEquals("{\"x\":1}", new String(post.body));
        assertTrue(post.headers.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("u", new String(hit(server, "UPDATE /base/items/1").body));
        hit(server, "DELETE /base/items/1");
        hit(server, "GET /base/other");
        LocalServer.Hit gzip = hit(server, "POST /base/packed");
        // With Content-Encoding gzip in the JS headers, the body is compressed and sent as
        // application/zip.
        assertEquals("application/zip", gzip.headers.getFirst("Content-Type"));
        // Decompressing the received bytes gives back the original text.
        assertEquals("hello hello", new String(new GZIPInputStream(new ByteArrayInputStream(gzip.body)).readAllBytes()));

        // No server: the callback gets {error}.
        server.stop();
        js("ask('down', {path: 'items'})");
        until("answers.down != null");
        // The raw answer is the assertion message, so a failure shows what actually came back.
        assertTrue(js("answers.down"), js("JSON.parse(answers.down).error").contains("Failed to connect"));
    }

    /**
     * Finds the first recorded hit whose method, a space and URI (path plus query) match the given
     * text, and fails the test if the server never received it.
     */
    private static LocalServer.Hit hit(LocalServer server, String request) {
        for (LocalServer.Hit hit : server.hits) {
            if ((hit.method + " " + hit.uri).equals(request)) {
                return hit;
            }
        }
        throw new AssertionError("not received: " + request);
    }
}
