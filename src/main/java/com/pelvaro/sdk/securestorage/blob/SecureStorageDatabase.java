/*
 * Keeps named CryptoData records in one of two places, chosen on each call by the persist flag: a
 * map held by the single shared instance, or the blobtable SQLite table. Removals from either
 * place, and writes to the table, send a broadcast carrying an Event code to each package
 * registered in noticetable for that name; in-memory writes and reads send none. Callers get the
 * object through getInstance. SQLiteOpenHelper creates both tables on first open and runs the
 * column upgrade when the version changes.
 */
package com.pelvaro.sdk.securestorage.blob;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores secure storage blobs (persisted in SQLite or cached in memory) and
 * the packages to notify when a blob changes.
 */
public class SecureStorageDatabase extends SQLiteOpenHelper {
    private Logger logger = Logger.getLogger("SecureStorage");
    /**
     * Map from name to CachedEntry for records stored with persist false. It lives only as long as
     * this instance and is never written to the database.
     */
    private HashMap entries;
    private static SecureStorageDatabase instance = null;

    /**
     * The query only supplies column names, so this works on an empty table too.
     */
    private static void upgradeBlobTable(SQLiteDatabase db) {
        Cursor c = db.query("blobtable", null, null, null, null, null, null);
        addColumnIfMissing(db, c, "blobtable", "time", "integer");
        addColumnIfMissing(db, c, "blobtable", "iv", "blob");
        addColumnIfMissing(db, c, "blobtable", "salt", "blob");
        c.close();
    }

    /**
     * Only adds columns; a column that is already present is left as it is, whatever its type.
     */
    private static void addColumnIfMissing(SQLiteDatabase db, Cursor c, String table, String column, String type) {
        int ndx = c.getColumnIndex(column);
        if (ndx == -1) {
            db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
        }
    }

    /**
     * A missing column yields 0.
     */
    static long getLong(Cursor cc, String field) {
        int ndx = cc.getColumnIndex(field);
        if (ndx >= 0)
            return cc.getLong(ndx);
        else
            return 0L;
    }

    /**
     * A missing column yields an empty array; cryptoDataFromCursor also checks for null.
     */
    static byte[] getBlob(Cursor cc, String field) {
        int ndx = cc.getColumnIndex(field);
        if (ndx >= 0)
            return cc.getBlob(ndx);
        else
            return new byte[0];
    }

    static String getString(Cursor cc, String field) {
        int ndx = cc.getColumnIndex(field);
        if (ndx >= 0)
            return cc.getString(ndx);
        else
            return null;
    }

    /**
     * timestamp is the write time in milliseconds, which listEntries reports.
     */
    private static class CachedEntry {
        long timestamp;
        CryptoData data;
    }

    /**
     * Returns null when value is absent or empty, even if iv and salt are present; iv and salt are
     * passed through as read.
     */
    private CryptoData cryptoDataFromCursor(String key, Cursor cc) {
        byte[] data = getBlob(cc, "value");
        byte[] iv = getBlob(cc, "iv");
        byte[] salt = getBlob(cc, "salt");
        CryptoData asKey = null;

        if (data != null && data.length > 0) {
            asKey = new CryptoData();
            asKey.setBytes(data);
            asKey.setIv(iv);
            asKey.setSalt(salt);
        } else
            logger.critical("Failed to get cryptodata for '" + key + "'");

        return asKey;
    }

    private CryptoData getCachedCryptoData(String key) {
        CachedEntry ce = (CachedEntry)entries.get(key);
        return (ce == null) ? null : ce.data;
    }

    /**
     * Schema version 2: a database stored with a lower version triggers onUpgrade on its first
     * open.
     */
    private SecureStorageDatabase(Context ctx) {
        super(ctx, "com.pelvaro.sdk.securestorage", null, 2);
        entries = new HashMap();
    }

    /* singleton pattern prevents race conditions and data corruption */
    static public synchronized SecureStorageDatabase getInstance(Context ctx) {
        // Synchronized, so concurrent first calls still create just one instance; the first
        // Context passed is kept and later ones are ignored.
        if(instance==null)
            instance=new SecureStorageDatabase(ctx);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.enter("onCreate");
        // New databases get the full column set here, so onUpgrade only matters for older ones;
        // "if not exists" makes a rerun harmless.
        db.execSQL("create table if not exists blobtable(name text primary key, time integer,value blob, salt blob, iv blob);");
        // noticetable has no key, so inserting the same package and name twice keeps two rows, and
        // that package then receives two broadcasts per change.
        db.execSQL("create table if not exists noticetable(package text, name text);");
        logger.exit("onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.enter("onUpgrade");
        // Both version numbers are ignored, and noticetable is not touched.
        upgradeBlobTable(db);
        logger.exit("onUpgrade");
    }

    /**
     * Returns the new row id, or -1 when SQLite's insert fails.
     */
    public long insertNotice(String package_name, String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("package", package_name);
        cv.put("name", name);
        return db.insert("noticetable", null, cv);
    }

    /**
     * Deletes every row that matches both values, so duplicate rows go together; returns the
     * count.
     */
    public int deleteNotice(String package_name, String name) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete("noticetable", "package = ? AND name = ?", new String[]{package_name, name});
    }

    /**
     * In-memory rows come first with persistent 0, then table rows with persistent 1; a name
     * stored in both places appears twice.
     */
    public MatrixCursor listEntries() {
        MatrixCursor cc = new MatrixCursor(new String[]{"name","time","persistent"});

        Iterator it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry)it.next();
            cc.addRow(new Object []{me.getKey(), ((CachedEntry)me.getValue()).timestamp,0});
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("blobtable", new String[]{"name","time"},null,null,null,null,null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    cc.addRow(new Object []{getString(c, "name"),getLong(c, "time"),1});
                    c.moveToNext();
                }
            }
            c.close();
        }
        return cc;
    }

    /**
     * Only the store chosen by persist is touched. A broadcast goes out only when a record was
     * removed, so removing an absent name just returns 0.
     */
    public int removeCryptoData(Context ctx, String name, boolean persist) {
        int x;
        if (!persist) {
            x = entries.remove(name) != null ? 1 : 0;
        } else {
            SQLiteDatabase db = getWritableDatabase();
            x = db.delete("blobtable", "name=?", new String[]{name});
        }
        if (x > 0)
            // value is removed
            broadcastChange(ctx, 65538, name);
        return x;
    }

    /**
     * There is no fallback between the two stores. Returns null when the name is absent from the
     * chosen store or its stored value is empty.
     */
    public CryptoData readCryptoData(String name, boolean persist) {
        logger.enter("readCryptoDataFromStorage", name);
        CryptoData out = null;
        if (!persist) {
            out = getCachedCryptoData(name);
        } else {
            SQLiteDatabase db = getReadableDatabase();
            String[] selectionArgs = new String[]{name};
            Cursor c = db.query("blobtable", null, "name=?", selectionArgs, null, null, null);

            if (c != null) {
                boolean moved = c.moveToFirst();
                if (moved) {
                    out = cryptoDataFromCursor(name, c);
                } else
                    logger.warning("Got empty cursor for '" + name + "'");
                c.close();
            } else
                logger.warning("Got null cursor for '" + name + "'");
        }

        logger.exit("readCryptoDataFromStorage", name, out);

        return out;
    }

    /**
     * One Intent per noticetable row for the name, addressed only by package with no action, with
     * the change code in the Event extra.
     */
    private void broadcastChange(Context ctx, int changeType, String name) {
        SQLiteDatabase db = getReadableDatabase();
        String[] selectionArgs = new String[]{name};
        Cursor cursor = db.query("noticetable", new String[]{"package"},
                "name = ?", selectionArgs, null, null, null);
        if (cursor != null) {
            boolean moved = cursor.moveToFirst();
            if (moved) {
                while (!cursor.isAfterLast()) {
                    String package_name = getString(cursor, "package");
                    Intent intent = new Intent();
                    intent.setPackage(package_name);
                    intent.putExtra("Event", changeType);
                    ctx.sendBroadcast(intent);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * An in-memory write replaces any existing entry and sends no broadcast. On the persistent
     * path, data must be non-null because its getters are called.
     */
    public boolean writeCryptoData(Context ctx, String name, CryptoData data, boolean persist) {
        logger.enter("writeCryptoDataToDatabase", name, data);
        long ts = System.currentTimeMillis();
        int x = 0;

        if (!persist) {
            CachedEntry ce = new CachedEntry();
            ce.data = data;
            ce.timestamp = ts;
            entries.put(name, ce);
            x = 1;
        } else {
            String[] selectionArgs = new String[]{name};
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("value", data.getBytes());
            cv.put("iv", data.getIv());
            cv.put("salt", data.getSalt());
            cv.put("time", ts);
            // Update first and insert only when no row matched, so the broadcast code can tell a
            // new name from a modified one; a failed insert leaves x at 0 and returns false.
            x = db.update("blobtable", cv, "name = ?", selectionArgs);

            if (x <= 0) {
                long rowID = db.insert("blobtable", null, cv);
                // value is new
                if (rowID < 0) {
                    logger.critical("Failed to insert or update database for '" + name + "'");
                } else {
                    x = 1;
                    broadcastChange(ctx, 65536, name);
                }
            } else {
                // value is modified
                broadcastChange(ctx, 65537, name);
            }
        }

        logger.exit("writeCryptoDataToDatabase", name, x);

        return x > 0;
    }

    /**
     * Returns every noticetable column for rows matching the name; the caller must close the
     * cursor.
     */
    public Cursor queryNotices(String name) {
        SQLiteDatabase db = getReadableDatabase();
        String[] selectionArgs = new String[]{name};
        return db.query("noticetable", null, "name = ?", selectionArgs, null, null, null);
    }
}
