/*
 * Declares the Room database that hands out the event and authorization DAOs.
 */
package com.pelvaro.cas.database;

import androidx.room.RoomDatabase;

import app.dao.AuthorizationDao;
import app.dao.EventDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract EventDao eventDao();
    public abstract AuthorizationDao authorizationDao();
}
