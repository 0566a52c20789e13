/*
 * Keeps an encrypted SQLite store of typed records and scheduled notifications, and answers the
 * queries that the sync layer and its JavaScript bridge make on it. A single instance opens the
 * database with a passphrase from the app installation id and holds the write and read handles in
 * static fields that every method uses. Records are inserted as unsynced, read back newest first
 * by type or UUID, and handed out oldest first for upload until marked synced. Insert, parse and
 * upsert failures inside a transaction mark it dirty, so the matching end call rolls back.
 */
package uk.co.norbenex.me_at.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.PSYTIdentifiers;

/**
 * Open helper that creates the schema on first open and runs all record and notification queries
 * through the shared handles.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Lazily created single instance, so the database is opened once per process.
	 */
	private static DBHelper sDBHelper;

	/**
	 * Set once by the first successful open and reused by every later instance and method.
	 */
	public static SQLiteDatabase sReadableDatabase;
	public static SQLiteDatabase sWritableDatabase;
	/**
	 * True when either handle could not be opened; the query methods do not check it.
	 */
	public boolean isBroken = false;
	// Transaction support
	private boolean inTransaction = false;
	/**
	 * Starts true at each transaction begin and is cleared by any failed insert, parse or
	 * notification upsert until the transaction ends.
	 */
	private boolean isTransactionClean = true;

	/**
	 * Private so that callers go through getInstance; the handles are opened during construction.
	 */
	private DBHelper(Context context) {
		super(context, DATABASE.DATABASE_NAME, null, DATABASE.DATABASE_VERSION);
		initialize();
	}

	/**
	 * Unsynchronised lazy init, so the first call must come before any concurrent use.
	 */
	public static DBHelper getInstance(Context context) {
		if (sDBHelper == null) {
			sDBHelper = new DBHelper(context);
		}

		return sDBHelper;
	}

	/**
	 * Each handle is opened only if still null, so a second construction keeps the existing
	 * handles.
	 */
	private void initialize() {
		String passkey = getPassKey();

		if (sWritableDatabase == null) {
			try {
				sWritableDatabase = getWritableDatabase(passkey);
			} catch (Exception e) {
				LogManager.logException(e, "Database failed to load");
				isBroken = true;
			}
		}

		if (sReadableDatabase == null) {
			try {
				sReadableDatabase = getReadableDatabase(passkey);
			} catch (Exception e) {
				LogManager.logException(e, "Database failed to load");
				isBroken = true;
			}
		}

		// Catches the case where opening returned null without throwing.
		if (!isBroken && (sWritableDatabase == null || sReadableDatabase == null)) {
			LogManager.logError("No exceptions got thrown but DB failed to load all the same");
			isBroken = true;
		}
	}

	/**
	 * The installation id serves as the database passphrase, so it must stay the same between
	 * launches or the file cannot be opened.
	 */
	public static String getPassKey() {
		return PSYTIdentifiers.appInstallationId();
	}

	/**
	 * A flag file beside the database guards table creation: for ".../databases/app.db" it is
	 * ".../databases/flag", and if it already exists no tables are created.
	 */
	public void onCreate(SQLiteDatabase database) {
		File flag = new File(App.instance.getDatabasePath(DATABASE.DATABASE_NAME).getAbsolutePath().replace(DATABASE.DATABASE_NAME, DATABASE.DATABASE_FLAG));
		if(flag.exists())return;
		try {
			flag.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		database.execSQL(SQL_CREATE_RECORDS);
		database.execSQL(SQL_CREATE_NOTIFICATION_TABLE);
	}

	/**
	 * With version 1 as the only version, no migration runs.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Adds one record with a new random UUID, syncable as given and synced false, which SQLite
	 * stores as 1 and 0.
	 */
	public boolean insertDataSyncableWithType(String type, boolean syncable, String data) {

		ContentValues values = new ContentValues();
		values.put(DATABASE.RecordTable.COLUMN_NAME_UUID, UUID.randomUUID().toString());
		values.put(DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE, type);
		values.put(DATABASE.RecordTable.COLUMN_NAME_SYNCABLE, syncable);
		values.put(DATABASE.RecordTable.COLUMN_NAME_DATA, data);
		values.put(DATABASE.RecordTable.COLUMN_NAME_SYNCED, false);

		long newRowId = sWritableDatabase.insert(DATABASE.RecordTable.TABLE_NAME, null, values);
		// An insert result of -1 means the row was not written; inside a transaction this makes
		// endTransaction roll back.
		if (newRowId == -1) {
			Log.e("SyncStore", "Inserting record failed for type " + type + " with data " + data);

			if (inTransaction) {
				isTransactionClean = false;
			}

			return false;
		}

		return true;
	}

	/**
	 * count(*) always yields one row, so this gives 0 when no record has the type.
	 */
	public long countRecordsOfType(String type) {

		String sql = "SELECT count(*) FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ?";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{type});
		return getFirstValueAsLongFromCursorThenClose(c);
	}

	/**
	 * Gives the data text of the record with the highest local_id for the type, or null when there
	 * is none.
	 */
	public String latestRecordOfType(String type) {

		String sql = "SELECT " + DATABASE.RecordTable.COLUMN_NAME_UUID + ", " + DATABASE.RecordTable.COLUMN_NAME_DATA + " FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ? ORDER BY " + DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " DESC LIMIT 1";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{type});

		int dataColumnIndex = c.getColumnIndex(DATABASE.RecordTable.COLUMN_NAME_DATA);
		if(dataColumnIndex == -1){
			return null;
		}
		try {
			if (c.moveToNext()) {
				String data = c.getString(dataColumnIndex);
				closeCursor(c);
				return data;
			}
			closeCursor(c);
			return null;
		}finally {
			closeCursor(c);
		}
	}


	/**
	 * Ordering by local_id descending makes the newest row with that type and UUID the one
	 * returned.
	 */
	public String latestRecordOfTypeWithUUID(String type,String uuid){
		String sql = "SELECT " + DATABASE.RecordTable.COLUMN_NAME_UUID + ", " + DATABASE.RecordTable.COLUMN_NAME_DATA + " FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ? and " + DATABASE.RecordTable.COLUMN_NAME_UUID + " = ? ORDER BY " + DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " DESC";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{type,uuid});
		try {
			if (c.moveToNext()) {
				return c.getString(c.getColumnIndex(DATABASE.RecordTable.COLUMN_NAME_DATA));
			}
			return null;
		}finally {
			closeCursor(c);
		}
	}

	/**
	 * Builds a JSON array of up to limit payloads, newest first: with five matching records and a
	 * limit of 3, the three highest local_ids are returned; a payload that is not a JSON object is
	 * skipped.
	 */
	public String latestRecordOfTypeWithLimit(String type, int limit){
		JSONArray result = new JSONArray();
		String sql = "SELECT " + DATABASE.RecordTable.COLUMN_NAME_UUID + ", " + DATABASE.RecordTable.COLUMN_NAME_DATA + " FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ? ORDER BY " + DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " DESC limit ?";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{type,String.valueOf(limit)});

		try {
			while (c.moveToNext()) {
				try {
					JSONObject object = new JSONObject(c.getString(c.getColumnIndex(DATABASE.RecordTable.COLUMN_NAME_DATA)));
					result.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result.toString();
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Builds one JSON object that maps each UUID to its parsed payload, for the newest limit
	 * records of the type.
	 */
	public String latestRecordOfTypeWithLimitByUUID(String type, int limit){
		JSONObject result = new JSONObject();
		String sql = "SELECT " + DATABASE.RecordTable.COLUMN_NAME_UUID + ", " + DATABASE.RecordTable.COLUMN_NAME_DATA + " FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ? ORDER BY " + DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " DESC limit ?";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{type,String.valueOf(limit)});
		String data = null;

		try {
			while (c.moveToNext()) {
				result.put(c.getString(c.getColumnIndex(DATABASE.RecordTable.COLUMN_NAME_UUID)),new JSONObject(c.getString(c.getColumnIndex(DATABASE.RecordTable.COLUMN_NAME_DATA))));
			}
			data = result.toString();
			return data;
		} catch (JSONException e) {
			e.printStackTrace();

			if (inTransaction) {
				isTransactionClean = false;
			}

			return null;
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Deletes every record of the type, whether or not it has synced.
	 */
	public void deleteRecordsOfType(String type) {
		String selection = DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ?";
		String[] args = new String[]{type};

		sWritableDatabase.delete(DATABASE.RecordTable.TABLE_NAME, selection, args);
	}

	public void deleteRecordsOfTypeWithUUID(String type, String UUID){
		String selection = DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " = ? AND " + DATABASE.RecordTable.COLUMN_NAME_UUID + " = ?";
		String[] args = new String[]{type,UUID};

		sWritableDatabase.delete(DATABASE.RecordTable.TABLE_NAME, selection, args);
	}

	/**
	 * Counts the records still waiting for upload: syncable set and synced not set.
	 */
	public long countUnsyncedRecords() {
		String sql = "SELECT count(*) FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_SYNCABLE + " = 1 and " + DATABASE.RecordTable.COLUMN_NAME_SYNCED + " = 0";

		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{});
		return getFirstValueAsLongFromCursorThenClose(c);
	}

	/**
	 * Relies on the query returning at least one row, as a count query always does.
	 */
	private long getFirstValueAsLongFromCursorThenClose(Cursor c) {
		c.moveToFirst();
		long returnValue = c.getLong(0);
		c.close();
		return returnValue;
	}

	/**
	 * Gives the oldest pending record, the one with the lowest local_id, or null when none is
	 * left; the column order type, UUID, data matches the Record constructor.
	 */
	public Record nextUnsyncedRecord() {

		String sql = "Select " + DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + ", " + DATABASE.RecordTable.COLUMN_NAME_UUID + ", " + DATABASE.RecordTable.COLUMN_NAME_DATA + " FROM " + DATABASE.RecordTable.TABLE_NAME + " WHERE " + DATABASE.RecordTable.COLUMN_NAME_SYNCABLE + " = 1 AND " + DATABASE.RecordTable.COLUMN_NAME_SYNCED + " = 0 ORDER BY " + DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " ASC LIMIT 1";

		Cursor c = sReadableDatabase.rawQuery(sql, null);
		try {
			if (c.moveToNext()) {
				Record record = new Record(c.getString(0), c.getString(1), c.getString(2));
				closeCursor(c);
				return record;
			} else {
				closeCursor(c);
				return null;
			}
		}finally {
			closeCursor(c);
		}
	}

	/**
	 * Sets synced on every row with the UUID; a UUID with no row is logged, and true is returned
	 * in both cases.
	 */
	public boolean markRecordSynced(String uuid) {

		ContentValues values = new ContentValues();
		values.put(DATABASE.RecordTable.COLUMN_NAME_SYNCED, 1);
		int rowsAffected = sReadableDatabase.update(DATABASE.RecordTable.TABLE_NAME, values, DATABASE.RecordTable.COLUMN_NAME_UUID + " = ?", new String[]{uuid});

		if (rowsAffected < 1) {
			Log.e("SyncStore", "Failed to mark " + uuid + " as synced!");
		}

		return true;
	}

	// NOTE:  If begin/end transaction is invoked multiple times in reentrant fashion, the inner transaction commits will not work.
	// inTransaction() can be used to determine whether transaction end will commit.  However, a single call to endTransaction
	// could indicate a successful transaction commit, when the data is not yet persisted (if the transaction is part of a
	// larger, successful transaction).  All nested transactions must be evaluated for failure scenarios in order for the
	// entire set of changes to be rolled back.
	// A transaction failure will cause all committed modifications up to the point of failure to be rolled back.  This
	// is a single database, and not a ref-counting implementation.
	// Can only detect sync failures (e.g. insert w/return code of -1, JSONException).
	public void beginTransaction() {
		// Resets the clean flag, so a failure from an earlier transaction does not carry over.
		sReadableDatabase.beginTransaction();
		inTransaction = true;
		isTransactionClean = true;
	}

	public boolean inTransaction() {
		return inTransaction;
	}

	/**
	 * Marks the transaction successful only while it is still clean, then ends it, so a dirty one
	 * is rolled back; returns whether it committed.
	 */
	public boolean endTransaction() {
		if (isTransactionClean) {
			sReadableDatabase.setTransactionSuccessful();
		}

		sReadableDatabase.endTransaction();
		inTransaction = false;

		return isTransactionClean;
	}

	/**
	 * Reads every notification row into a JSON object whose keys match the column names, with the
	 * fire time as a long; a JSONException gives null and marks an open transaction dirty.
	 */
	public JSONArray getScheduledNotifications() {
		JSONArray jsonArray = new JSONArray();
		String sql = "SELECT * FROM " + DATABASE.NotificationTable.TABLE_NAME;
		Cursor c = sReadableDatabase.rawQuery(sql, new String[]{});

		try {
			while (c.moveToNext()) {
				JSONObject object = new JSONObject();
				object.put("id", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_ID)));
				object.put("title", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_TITLE)));
				object.put("body", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_BODY)));
				object.put("soundName", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_SOUND_NAME)));
				object.put("category", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_CATEGORY)));
				object.put("userInfo", c.getString(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_USER_INFO)));
				object.put("triggerTimeGMTInMS", c.getLong(c.getColumnIndex(DATABASE.NotificationTable.COLUMN_NAME_FIRE_DATE_MS_GMT)));
				jsonArray.put(object);
			}
			closeCursor(c);
		} catch (JSONException e) {
			e.printStackTrace();
			if (inTransaction) {
				isTransactionClean = false;
			}
			closeCursor(c);
			return null;
		}finally {
			c.close();
		}
		return jsonArray;
	}

	/**
	 * Null-safe close that logs rather than throws.
	 */
	private void closeCursor(Cursor cursor){
		try{
			if(cursor != null)cursor.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Empties the notification table and keeps its schema.
	 */
	public void deleteAllNotification() {
		sReadableDatabase.execSQL(SQL_DELETE_NOTIFICATIONS);
	}

	/**
	 * Deletes the notification whose id matches.
	 */
	public void deleteNotificationWithUUID(String identifier) {
		String selection = DATABASE.NotificationTable.COLUMN_NAME_ID + " = ?";
		String[] args = new String[]{identifier};

		sReadableDatabase.delete(DATABASE.NotificationTable.TABLE_NAME, selection, args);
	}

	public void deleteNotificationsWithIds(String[] identifier) {
		// The selection has a single placeholder, so each id is deleted separately
		for (String id : identifier) {
			sReadableDatabase.delete(DATABASE.NotificationTable.TABLE_NAME, DATABASE.NotificationTable.COLUMN_NAME_ID + " = ?", new String[]{id});
		}
	}

	/**
	 * Upserts one notification: a null db falls back to the shared writable handle, and because id
	 * is the primary key, CONFLICT_REPLACE swaps any row with the same id, so saving id "a" twice
	 * leaves one row holding the second values.
	 */
	public boolean addOrUpdateNotification(JSONObject jsonobject,SQLiteDatabase db){

		if(db == null)db = sWritableDatabase;
		ContentValues values = new ContentValues();
		try {
			values.put(DATABASE.NotificationTable.COLUMN_NAME_ID, jsonobject.getString("id"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_TITLE, jsonobject.getString("title"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_BODY, jsonobject.getString("body"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_SOUND_NAME, jsonobject.getString("soundName"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_CATEGORY, jsonobject.getString("category"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_USER_INFO, jsonobject.getString("userInfo"));
			values.put(DATABASE.NotificationTable.COLUMN_NAME_FIRE_DATE_MS_GMT, jsonobject.getLong("triggerTimeGMTInMS"));
		}catch (JSONException e){
			e.printStackTrace();
		}

		long result = db.insertWithOnConflict(DATABASE.NotificationTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// An upsert failure inside a transaction makes endTransaction roll back.
		if (result == -1) {

			if (inTransaction) {
				isTransactionClean = false;
			}

			return false;
		}
		return true;
	}

	/**
	 * One pending record as read by nextUnsyncedRecord; as an inner class it is tied to a DBHelper
	 * instance.
	 */
	public class Record {
		public String type;
		public String UUID;
		public String data;

		public Record(String type, String uuid, String data) {
			this.type = type;
			UUID = uuid;
			this.data = data;
		}
	}

	/**
	 * Removes all rows from both tables and keeps their schemas.
	 */
	public void clearAllTables(){
		sReadableDatabase.execSQL("delete from "+ DATABASE.RecordTable.TABLE_NAME);
		sReadableDatabase.execSQL(SQL_DELETE_NOTIFICATIONS);
	}

	/**
	 * Removes records only; scheduled notifications stay.
	 */
	public void clearRecordsTable(){
		sReadableDatabase.execSQL("delete from "+ DATABASE.RecordTable.TABLE_NAME);
	}

	/**
	 * local_id as INTEGER PRIMARY KEY is the SQLite rowid, so it is assigned on insert and rises
	 * with each new row; the ordering queries depend on it.
	 */
	private static final String SQL_CREATE_RECORDS =
			"CREATE TABLE " + DATABASE.RecordTable.TABLE_NAME + " (" +
					DATABASE.RecordTable.COLUMN_NAME_LOCAL_ID + " INTEGER PRIMARY KEY, " +
					DATABASE.RecordTable.COLUMN_NAME_UUID + " VARCHAR NOT NULL, " +
					DATABASE.RecordTable.COLUMN_NAME_RECORD_TYPE + " VARCHAR NOT NULL, " +
					DATABASE.RecordTable.COLUMN_NAME_DATA + " VARCHAR, " +
					DATABASE.RecordTable.COLUMN_NAME_SYNCABLE + " BOOLEAN, " +
					DATABASE.RecordTable.COLUMN_NAME_SYNCED + " BOOLEAN)";

	private static final String SQL_DELETE_RECORDS =
			"DROP TABLE IF EXISTS " + DATABASE.RecordTable.TABLE_NAME;

	/**
	 * id as primary key is what lets addOrUpdateNotification replace a row in place.
	 */
	private static final String SQL_CREATE_NOTIFICATION_TABLE =
			"CREATE TABLE " + DATABASE.NotificationTable.TABLE_NAME + " (" +
					DATABASE.NotificationTable.COLUMN_NAME_ID + " VARCHAR NOT NULL PRIMARY KEY, " +
					DATABASE.NotificationTable.COLUMN_NAME_BODY + " VARCHAR, " +
					DATABASE.NotificationTable.COLUMN_NAME_SOUND_NAME + " VARCHAR, " +
					DATABASE.NotificationTable.COLUMN_NAME_TITLE + " VARCHAR, " +
					DATABASE.NotificationTable.COLUMN_NAME_CATEGORY + " VARCHAR, " +
					DATABASE.NotificationTable.COLUMN_NAME_USER_INFO + " VARCHAR, " +
					DATABASE.NotificationTable.COLUMN_NAME_FIRE_DATE_MS_GMT + " LONG)";

	private static final String SQL_DROP_NOTIFICATION_TABLE =
			"DROP TABLE IF EXISTS " + DATABASE.NotificationTable.TABLE_NAME;

	private static final String SQL_DELETE_NOTIFICATIONS =
			"DELETE FROM " + DATABASE.NotificationTable.TABLE_NAME;
}
