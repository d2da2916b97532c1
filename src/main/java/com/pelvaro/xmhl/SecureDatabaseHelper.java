/*
 * Opens the SQLite database "xmhl" at schema version 1. On first creation it adds a single storage
 * table keyed by an integer type column, with a blob data column.
 */
package com.pelvaro.xmhl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SecureDatabaseHelper extends SQLiteOpenHelper {
   private static final String TAG = "XMHL:SecureDatabaseHelper";
   private static final String DATABASE_NAME = "xmhl";
   private static final int DATABASE_VERSION = 1;
   public static final String TABLE_NAME = "storage";
   public static final String COLUMN_TYPE = "type";
   public static final String COLUMN_DATA = "data";
   private static final String CREATE_TABLE;

   public SecureDatabaseHelper(Context context) {
      super(context, "xmhl", null, 1);
   }

   public void onCreate(SQLiteDatabase db) {
      db.execSQL(CREATE_TABLE);
   }

   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   static {
      // Expands to "create table if not exists storage ( type int primary key, data blob )"; the
      // if-not-exists clause makes running it again harmless.
      CREATE_TABLE = String.format("create table if not exists %s ( %s int primary key, %s blob )", "storage", "type", "data");
   }
}
