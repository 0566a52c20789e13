/*
 * Checks SurveyHost.fetchCompanyInsights against two servers in turn. An ApiServer's first answer
 * leaves an ETag in the app's SecurePreferences, and its second is logged as a 304. A LocalServer
 * then answers 200 without an ETag, and 500 after that. Records are read through the JS SyncStore
 * proxy, and changing the api.url system property points the next fetch at the other server.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static uk.co.norbenex.me_at.data.LocalServer.idle;
import static uk.co.norbenex.me_at.data.LocalServer.js;
import static uk.co.norbenex.me_at.data.LocalServer.until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.norbenex.apiserver.ApiServer;
import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.utils.SecurePreferences;

/** SurveyHost.fetchCompanyInsights: GET insights with If-None-Match from the stored ETag into the insights records. */
@RunWith(RobolectricTestRunner.class)
public class InsightsTest {
    @Test
    public void insightsAreReplacedOn200AndKeptOn304OrAnError() throws Exception {
        ApiServer api = new ApiServer("{\"team\":[1,2]}", 0);
        System.setProperty("api.url", api.url());
        Launch.launch();
        SecurePreferences preferences = App.instance.getPreferences();
        js("var S = singletonProxies.SyncStore; SurveyHost.fetchCompanyInsights()");
        until(() -> preferences.getString("latestInsightsETag") != null);
        assertEquals("{\"team\":[1,2]}", js("S.latestRecordOfType('insights')"));
        String etag = preferences.getString("latestInsightsETag");

        // 304: the records stay as they are (a 200 would leave one record).
        js("S.saveRecordOfTypeSyncableWithData('insights', false, '{\"mine\":1}'); SurveyHost.fetchCompanyInsights()");
        // The 304 shows up in api.answered; idle then runs the main looper two more seconds, so
        // any late change to the records would show before they are counted.
        until(() -> api.answered.size() == 2);
        idle(2000);
        assertEquals("GET /insights 304", api.answered.get(1));
        // Two records, the fetched one plus the one saved above, so nothing was replaced.
        assertEquals("2", js("S.countRecordsOfType('insights')"));

        // A 200 without an ETag replaces the records and forgets the ETag; a server error keeps them.
        LocalServer other = new LocalServer((exchange, index) -> LocalServer.reply(exchange,
                index == 0 ? 200 : 500, index == 0 ? "{\"team\":[3]}" : "{\"team\":[4]}"));
        System.setProperty("api.url", other.url());
        js("SurveyHost.fetchCompanyInsights()");
        until("S.latestRecordOfType('insights') == '{\"team\":[3]}'");
        // The first server's ETag is still sent after the api.url change, because it is kept in
        // preferences.
        assertEquals(etag, other.hits.get(0).headers.getFirst("If-None-Match"));
        until(() -> preferences.getString("latestInsightsETag") == null);
        js("SurveyHost.fetchCompanyInsights()");
        until(() -> other.hits.size() == 2);
        idle(2000);
        // With the ETag forgotten, the next request carries no If-None-Match.
        assertNull(other.hits.get(1).headers.getFirst("If-None-Match"));
        assertEquals("1 {\"team\":[3]}", js("S.countRecordsOfType('insights') + ' ' + S.latestRecordOfType('insights')"));
        api.stop();
        other.stop();
    }
}
