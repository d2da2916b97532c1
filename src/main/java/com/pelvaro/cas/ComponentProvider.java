/*
 * Keeps one Room database for CAS events per process, created lazily on the first call and
 * returned on every later call.
 */
package com.pelvaro.cas;

import android.content.Context;

import androidx.room.Room;

import com.pelvaro.cas.database.AppDatabase;

/**
 * Hands out the one CAS event database of the process.
 */
public final class ComponentProvider {
    private static AppDatabase database;

    private ComponentProvider() {
    }

    public static synchronized AppDatabase getDataRepository(Context context) {
        if (database == null) {
            // Using the application context keeps the process-lived database from holding on to a
            // caller's activity.
            database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "cas_events.db").build();
        }
        return database;
    }
}
