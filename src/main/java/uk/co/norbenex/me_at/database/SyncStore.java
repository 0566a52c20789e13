package uk.co.norbenex.me_at.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.api.ApiHelper;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.managers.JSNotificationCenterManager;

/**
 * Exposes record storage to JS and runs a sync chain on the main handler. The chain sends unsent
 * records to the backend one at a time.
 */
public class SyncStore {

	/**
	 * Created eagerly when the class loads, so App.instance must already be set.
	 */
	public static SyncStore instance = new SyncStore();

	public DBHelper dbHelper;

	/**
	 * Milliseconds between sync steps. This is also the retry delay after a failed save.
	 */
	private static final long SYNC_DELAY = 2000;
	/**
	 * Types saved during the current transaction. They are reported to JS together after a
	 * successful endTransaction.
	 */
	private static HashSet<String> currentTransactionRecords;

	public class Proxy extends JSObject implements SyncStoreJsExport {
		public Proxy(JSContext ctx) {
			super(ctx);
		}

		public void saveRecordOfTypeSyncableWithData(String type, Boolean syncable, String data) {
			SyncStore.this.saveRecordOfTypeSyncableWithData(type, syncable, data);
		}

		/**
		 * Saves immediately, exactly like saveRecordOfTypeSyncableWithData.
		 */
		public void saveRecordWhenPossibleOfTypeSyncableWithData(String type, Boolean syncable, String data) {
			saveRecordOfTypeSyncableWithData(type, syncable, data);
		}

		public void deleteRecordsOfType(String type) {
			SyncStore.this.deleteRecordsOfType(type);
		}

		public void deleteRecordOfTypeWithUUID(String type, String UUID) {
			SyncStore.this.deleteRecordOfTypeWithUUID(type, UUID);
		}

		public String latestRecordsOfTypeWithLimitByUUID(String type, Double limit,Boolean byUUID) {
			return SyncStore.this.latestRecordsOfTypeWithLimitByUUID(type,limit,byUUID);
		}

		public String latestRecordOfType(String type) {
			return SyncStore.this.latestRecordOfType(type);
		}

		public String recordOfTypeWithUUID(String type,String UUID){
			return SyncStore.this.recordOfTypeWithUUID(type, UUID);
		}

		public Double countRecordsOfType(String type) {
			return SyncStore.this.countRecordsOfType(type);
		}

		public Double countUnsyncedRecords() {
			return SyncStore.this.countUnsyncedRecords();
		}

		public Boolean beginTransaction() {
			return SyncStore.this.beginTransaction();
		}

		public Boolean endTransaction() {
			return SyncStore.this.endTransaction();
		}

		public Boolean isEncrypted(){
			return SyncStore.this.isEncrypted();
		}

		public void setSessionToken(String token) {
			SyncStore.this.setSessionToken(token);
		}

		public void invalidateSession() {
			SyncStore.this.invalidateSession();
		}
		public void wipeData() {
			SyncStore.this.wipeData();
		}
	}

	// NOTE:  If begin/end transaction is invoked multiple times in reentrant fashion, the inner transaction commits will not work.
	// inTransaction() can be used to determine whether transaction end will commit.  However, a single call to endTransaction
	// could indicate a successful transaction commit, when the data is not yet persisted (if the transaction is part of a
	// larger, successful transaction).  All nested transactions must be evaluated for failure scenarios in order for the
	// entire set of changes to be rolled back.
	// A transaction failure will cause all committed modifications up to the point of failure to be rolled back.  This
	// is a single database, and not a ref-counting implementation.
	// Can only detect sync failures (e.g. insert w/return code of -1, JSONException).
	private boolean syncing = false;
	private boolean syncingEnabled = false;

	/**
	 * This post does nothing until syncing is enabled through setSessionToken.
	 */
	private SyncStore() {
		dbHelper = DBHelper.getInstance(App.instance);
		beginSyncing();
		currentTransactionRecords = new HashSet<>();
	}

	public void saveRecordOfTypeSyncableWithData(String type, Boolean syncable, String jsonStringData) {
		boolean didSave = dbHelper.insertDataSyncableWithType(type, syncable, jsonStringData);
		// Inside a transaction, the type is queued, and notifying and syncing wait for
		// endTransaction.
		if (!didSave) return;
		if (dbHelper.inTransaction()) {
			currentTransactionRecords.add(type);
			return;
		}

		JSNotificationCenterManager.INSTANCE.sendSyncStoreSavedNotificationToJS(type);

		// Now that data is in the database, start syncing
		beginSyncing();
	}

	public void deleteRecordsOfType(String type) {
		dbHelper.deleteRecordsOfType(type);
	}

	public void deleteRecordOfTypeWithUUID(String type, String UUID) {
		dbHelper.deleteRecordsOfTypeWithUUID(type, UUID);
	}

	/**
	 * limit arrives as a JS number and is truncated. For example, 2.9 becomes 2.
	 */
	public String latestRecordsOfTypeWithLimitByUUID(String type, Double limit ,Boolean byUUID) {
		if(byUUID)return dbHelper.latestRecordOfTypeWithLimitByUUID(type, limit.intValue());
		return dbHelper.latestRecordOfTypeWithLimit(type, limit.intValue());
	}

	public String latestRecordOfType(String type) {
		return dbHelper.latestRecordOfType(type);
	}

	public String recordOfTypeWithUUID(String type,String UUID) {
		return dbHelper.latestRecordOfTypeWithUUID(type,UUID);
	}

	public Double countRecordsOfType(String type) {
		return (double) dbHelper.countRecordsOfType(type);
	}

	public Double countUnsyncedRecords() {
		return (double) dbHelper.countUnsyncedRecords();
	}

	public Boolean beginTransaction() {
		dbHelper.beginTransaction();
		return true;
	}

	/**
	 * Queued types are reported only on commit. The queue is cleared either way, so rolled-back
	 * types are never reported.
	 */
	public Boolean endTransaction() {
		boolean result = dbHelper.endTransaction();

		if (result) {
			JSNotificationCenterManager.INSTANCE.sendSyncStoreSavedNotificationToJS(new ArrayList<>(currentTransactionRecords));

			// Now that data is in the database, start syncing
			beginSyncing();
		}

		currentTransactionRecords.clear();

		return result;
	}

	public Boolean isEncrypted() { return true; }

	public void setSessionToken(String token) {
		App.instance.getPreferences().setSessionToken(token);
		enableSyncingThenStartSyncing(); // start/continue syncing in the event that it was not started
	}

	public void invalidateSession() {
		App.instance.getPreferences().removeSyncStoreToken();
		disableSyncing();
	}

	/**
	 * Only records are cleared. Scheduled notifications are kept.
	 */
	public void wipeData() {
		invalidateSession();
		dbHelper.clearRecordsTable();
	}

	public void enableSyncingThenStartSyncing() {
		// Already enabled means a chain may be running, so nothing new is posted.
		if(syncingEnabled)return;
		syncingEnabled = true;
		beginSyncing();
	}

	public void disableSyncing() {
		syncingEnabled = false;
	}

	/**
	 * Sends one record, then reposts itself after SYNC_DELAY until none remain. A failed save
	 * leaves the record unsynced, so the same record is retried.
	 */
	private final Runnable syncTask = new Runnable() {
		public void run() {
			// Disabling stops the chain at its next run.
			if(!syncingEnabled) return;
			// While a save is in flight, extra posted runs return here. This stops two records
			// from being sent at once.
			if (syncing)
				return; // already handling sync/metadata events, allow the "sync chain" to continue
			syncing = true;

			// Pull the next record to sync from the database
			final DBHelper.Record nextRecord = dbHelper.nextUnsyncedRecord();
			if (nextRecord == null) {
				Log.i("SyncStore", "Syncing finished");
				syncing = false;
				return; // no record to sync
			}

			// Send the record to the backend
			ApiHelper.instance.saveRecordWithCallback(nextRecord.type, nextRecord.UUID, nextRecord.data, new ApiHelper.RecordSaveCallback() {
				public void onSaveSuccess() {
					// Marked synced before the next run, so that run picks the following record.
					dbHelper.markRecordSynced(nextRecord.UUID);
					syncing = false;
					JSNotificationCenterManager.INSTANCE.sendSyncStoreSyncedNotificationToJS();
					App.instance.getMainHandler().postDelayed(syncTask, SYNC_DELAY); // continue syncing
				}

				public void onSaveFail() {
					syncing = false;
					App.instance.getMainHandler().postDelayed(syncTask, SYNC_DELAY); // retry after delay
				}
			});
		}
	};

	private void beginSyncing() {
		App.instance.getMainHandler().postDelayed(syncTask, SYNC_DELAY);
	}
}
