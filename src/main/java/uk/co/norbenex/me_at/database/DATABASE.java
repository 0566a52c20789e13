package uk.co.norbenex.me_at.database;

import android.provider.BaseColumns;

/**
 * Schema names used by DBHelper to build its SQL. Renaming a constant changes the SQL built from
 * it but not tables that already exist on a device.
 */
public final class DATABASE {
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on databases created
	 * at a lower version.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "app.db";
	public static final String DATABASE_NAME_ENCRYPTED = "app_enc.db";
	/**
	 * Name of a marker file kept beside the database. DBHelper.onCreate skips creating tables when
	 * this file already exists.
	 */
	public static final String DATABASE_FLAG = "flag";

	/**
	 * Inner class that defines the table contents of the v1 records table
	 */
	public static abstract class RecordTable implements BaseColumns {
		public static final String TABLE_NAME = "records";

		// Primary key is a local database key.
		public static final String COLUMN_NAME_LOCAL_ID = "local_id"; // Primary key (implicit)

		// Record type (stored as text)
		public static final String COLUMN_NAME_RECORD_TYPE = "record_type";

		// UUID generated locally when the record is inserted
		public static final String COLUMN_NAME_UUID = "uuid";

		// Data payload (stored as text), callers are responsible for encoding (JSON) and decoding
		public static final String COLUMN_NAME_DATA = "data";

		// Whether this record should be sent to the server (1 = true / 0 = false)
		public static final String COLUMN_NAME_SYNCABLE = "syncable";

		// Whether this record has been successfully sent to the server (1 = true / 0 = false)
		public static final String COLUMN_NAME_SYNCED = "synced";

	}

	public static abstract class NotificationTable implements BaseColumns {
		public static final String TABLE_NAME = "notification";
		public static final String COLUMN_NAME_ID = "id";
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_SOUND_NAME = "soundName";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_CATEGORY = "category";
		public static final String COLUMN_NAME_USER_INFO = "userInfo";
		/**
		 * Trigger time in milliseconds. It is stored and read as a long.
		 */
		public static final String COLUMN_NAME_FIRE_DATE_MS_GMT = "triggerTimeGMTInMS";

	}
}
