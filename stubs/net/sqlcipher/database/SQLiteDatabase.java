// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: a wrapper over android.database.sqlite that
// ignores passwords (nothing is encrypted). rawExecSQL does SQLCipher-only SQL with plain SQLite:
// PRAGMA key/rekey/cipher_* are ignored, ATTACH ... KEY '...' attaches without the key, and
// SELECT sqlcipher_export('db') copies main's schema, rows and user_version into the attached db.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern CIPHER_PRAGMA = Pattern.compile("(?is)\\s*PRAGMA\\s+(\\w+\\.)?(key|rekey|cipher\\w*)\\b.*");
    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)(\\s*ATTACH\\s.*?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile("(?is)(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public interface CursorFactory {
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public void rawExecSQL(String sql) {
        if (CIPHER_PRAGMA.matcher(sql).matches()) return;
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /** Tables with their rows first, then indexes, views and triggers, as main's sqlite_master has them. */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        // type <> 'table' is 0 for tables, so tables sort first, by rowid, and exist before the
        // indexes, views and triggers that refer to them.
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL"
                + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY type <> 'table', rowid", null)) {
            while (c.moveToNext()) objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                // Only the first CREATE prefix gains the schema, so CREATE TABLE t(x) with target
                // backup becomes CREATE TABLE backup.t(x).
                db.execSQL(CREATE.matcher(object[2]).replaceFirst("$1" + target + "."));
                if (object[0].equals("table")) {
                    String name = "\"" + object[1].replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM main." + name);
                }
            }
            db.execSQL("PRAGMA " + target + ".user_version = " + db.getVersion());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
