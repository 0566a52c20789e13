/*
 * Lists the record store calls that the SyncStore proxy exposes to JavaScript: saving, reading,
 * counting and deleting records, transactions, and the session calls that turn syncing on and off.
 */
package uk.co.norbenex.me_at.database;

import uk.co.norbenex.me_at.sections.JsExport;

public interface SyncStoreJsExport extends JsExport {
	void saveRecordOfTypeSyncableWithData(String type, Boolean syncable, String data);
	void saveRecordWhenPossibleOfTypeSyncableWithData(String type, Boolean syncable, String data);
	void deleteRecordsOfType(String type);
	void deleteRecordOfTypeWithUUID(String type, String UUID);
	/**
	 * Limit comes as Double and is truncated to an int; byUUID picks a UUID-keyed object over an
	 * array.
	 */
	String latestRecordsOfTypeWithLimitByUUID(String type, Double limit, Boolean byUUID);
	String latestRecordOfType(String type);
	String recordOfTypeWithUUID(String type,String UUID);
	/**
	 * Counts are returned as Double, the bridge's numeric type.
	 */
	Double countRecordsOfType(String type);
	Double countUnsyncedRecords();
	Boolean beginTransaction();
	Boolean endTransaction();
	Boolean isEncrypted();
	void setSessionToken(String token);
	void invalidateSession();
	void wipeData();
}
