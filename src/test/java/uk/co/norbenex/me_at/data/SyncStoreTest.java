/*
 * Drives the JS SyncStore proxy through saving, querying, deleting, transactions and syncing, with
 * notifications collected in a JS events array. Sync first goes to a LocalServer that refuses the
 * first two uploads. After the api.url property is switched it goes to an ApiServer whose saved
 * list gathers the uploaded records. The steps depend on order: nothing may reach a server before
 * setSessionToken, the refusals leave three records unsynced, and invalidateSession must stop
 * uploads before wipeData clears the store.
 */
package uk.co.norbenex.me_at.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.norbenex.me_at.data.LocalServer.idle;
import static uk.co.norbenex.me_at.data.LocalServer.js;
import static uk.co.norbenex.me_at.data.LocalServer.until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.norbenex.apiserver.ApiServer;
import uk.co.norbenex.me_at.Launch;
import uk.co.norbenex.me_at.app.App;

/** singletonProxies.SyncStore on the app's database, and its sync to the API server once a session token is set. */
@RunWith(RobolectricTestRunner.class)
public class SyncStoreTest {
    @Test
    public void recordsAreStoredQueriedAndSyncedOnceASessionIsSet() throws Exception {
        // A server that doesn't take the saves: an error status, then a 204 that isn't from PSYT.
        LocalServer refusing = new LocalServer((exchange, index) -> LocalServer.reply(exchange, index == 0 ? 500 : 204, null));
        ApiServer api = new ApiServer("[]", 0);
        System.setProperty("api.url", refusing.url());
        Launch.launch();
        // The handler keeps SyncStore notifications, adding the transaction flag and the type or
        // types when info is present. byUUID maps each mood UUID to its parsed data, and first is
        // the UUID whose v is 1.
        js("var events = []; SurveyHost.jsNotificationHandler = function (name, info) {"
                + " if (/^SyncStore/.test(name)) events.push(name + (info ? ' ' + info.transaction + ' ' + (info.type || info.types) : '')); };"
                + "var S = singletonProxies.SyncStore;"
                + "S.saveRecordOfTypeSyncableWithData('mood', true, JSON.stringify({v: 1}));"
                + "S.saveRecordWhenPossibleOfTypeSyncableWithData('mood', true, JSON.stringify({v: 2}));"
                + "S.saveRecordOfTypeSyncableWithData('note', false, JSON.stringify({n: 1}));"
                + "var byUUID = JSON.parse(S.latestRecordsOfTypeWithLimitByUUID('mood', 5, true));"
                + "var first = Object.keys(byUUID).filter(function (id) { return byUUID[id].v == 1; })[0];");
        // Each save outside a transaction reports at once with transaction false, including the
        // save-when-possible call.
        assertEquals("SyncStoreSavedNotification false mood,SyncStoreSavedNotification false mood,"
                + "SyncStoreSavedNotification false note", js("events.join()"));
        // countUnsyncedRecords is 2 because the two moods were saved as syncable and the note was
        // not.
        assertEquals("2 1 2", js("[S.countRecordsOfType('mood'), S.countRecordsOfType('note'), S.countUnsyncedRecords()].join(' ')"));
        assertEquals("{\"v\":2}", js("S.latestRecordOfType('mood')"));
        // Limit 1 with false returns an array of the latest data only, not a map keyed by UUID.
        assertEquals("[{\"v\":2}]", js("S.latestRecordsOfTypeWithLimitByUUID('mood', 1, false)"));
        assertEquals("2 {\"v\":1}", js("Object.keys(byUUID).length + ' ' + S.recordOfTypeWithUUID('mood', first)"));
        assertEquals("true", js("S.recordOfTypeWithUUID('mood', 'no-such-uuid') == null"));
        // Deleting an unknown UUID changes nothing, as the unchanged count below shows.
        js("S.deleteRecordOfTypeWithUUID('mood', 'no-such-uuid')");
        assertEquals("2", js("S.countRecordsOfType('mood')"));
        js("S.deleteRecordOfTypeWithUUID('mood', first); S.deleteRecordsOfType('note'); events = [];");
        // Clearing events here lets the transaction check below see only its own notifications.
        assertEquals("1 0 true", js("[S.countRecordsOfType('mood'), S.countRecordsOfType('note'), S.isEncrypted()].join(' ')"));

        // A transaction reports its types once, at its end.
        js("S.beginTransaction(); S.saveRecordOfTypeSyncableWithData('mood', true, '{\"v\":3}');"
                + "S.saveRecordOfTypeSyncableWithData('mood', true, '{\"v\":4}'); events.push('before end'); S.endTransaction();");
        // 'before end' comes before the single notification, so both saves in the transaction
        // report together at endTransaction.
        assertEquals("before end,SyncStoreSavedNotification true mood", js("events.join()"));
        // An insert that fails (no type) is not reported, nor by the next transaction.
        js("events = []; S.saveRecordOfTypeSyncableWithData(null, true, '{}');"
                + "S.beginTransaction(); S.saveRecordOfTypeSyncableWithData('note', false, '{}'); S.endTransaction(); S.deleteRecordsOfType('note');");
        // Only note appears, so the failed null-type insert left nothing pending to be reported by
        // a later transaction.
        assertEquals("SyncStoreSavedNotification true note", js("events.join()"));

        // No session, no sync.
        idle(5000);
        assertEquals(0, refusing.hits.size());

        js("events = []; S.setSessionToken('token-1')");
        // Two hits mean both refusals happened, and the three syncable moods (v 2, 3 and 4) stay
        // unsynced.
        until(() -> refusing.hits.size() >= 2);
        assertEquals("3", js("S.countUnsyncedRecords()"));
        // Later uploads follow the new property value, so the next retry reaches the ApiServer.
        System.setProperty("api.url", api.url() + "/2019-06-21");
        until("S.countUnsyncedRecords() == 0");
        until("events.length == 3");
        assertEquals("SyncStoreSyncedNotification,SyncStoreSyncedNotification,SyncStoreSyncedNotification", js("events.join()"));
        assertEquals(3, api.saved.size());
        // A limit of -1 lists every mood, and each UUID must appear in one of the saved bodies.
        for (String id : js("Object.keys(JSON.parse(S.latestRecordsOfTypeWithLimitByUUID('mood', -1, true)))").split(",")) {
            assertTrue(id, String.join("\n", api.saved).contains("\"uuid\":\"" + id + "\""));
        }
        assertTrue(api.saved.get(0), api.saved.get(0).contains("\"recordType\":\"mood\""));
        assertEquals("token-1", App.instance.getPreferences().getSessionToken());

        // invalidateSession stops the sync; wipeData drops the records.
        js("S.invalidateSession(); S.saveRecordOfTypeSyncableWithData('mood', true, '{\"v\":5}')");
        // The new v 5 record waits after invalidateSession: the unsynced count stays 1 and the
        // server still holds three saves.
        idle(5000);
        assertEquals("1", js("S.countUnsyncedRecords()"));
        assertEquals(3, api.saved.size());
        assertNull(App.instance.getPreferences().getSessionToken());
        js("S.wipeData()");
        assertEquals("0 0", js("S.countRecordsOfType('mood') + ' ' + S.countUnsyncedRecords()"));
        api.stop();
        refusing.stop();
    }
}
