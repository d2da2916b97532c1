package com.pelvaro.MAM.Android.ManagedAppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A managed app registered with a store: its state as the helper reports it, and a newer package in the store's list marked as an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppHelperServiceTest {

    private static final String PKG = "com.example.mail";
    private static final int PROFILE = 3;

    @Test
    public void registeredAppReportsItsStateAndANewerStorePackageIsMarkedAsUpgrade() {
        Context context = ApplicationProvider.getApplicationContext();
        ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
        db.insertAppMAMTable(PKG, PROFILE, "100", "res-mail", "Mail", null, "https://store/mail/100");
        SQLiteDatabase raw = context.openOrCreateDatabase("PNAgentDatabase", Context.MODE_PRIVATE, null);
        ContentValues app = new ContentValues();
        app.put(ProfileDatabase.COLUMN_APPLIST_PROFILE_ID, PROFILE);
        app.put(ProfileDatabase.COLUMN_APPLIST_MAM_PACKAGE, PKG);
        app.put(ProfileDatabase.COLUMN_APPLIST_MAM_PKGID, "101");
        app.put(ProfileDatabase.COLUMN_APPLIST_MAM_DOWNLOAD_URL, "https://store/mail/101");
        app.put(ProfileDatabase.COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, "subscribed");
        raw.insert(ProfileDatabase.APPLIST_TABLE, null, app);
        raw.close();

        MAMAppState state = ManagedAppHelperService.getMAMAppState(context, PKG, PROFILE);
        assertTrue(state.m_isappinstalledReceiver);
        assertTrue(state.m_bentitled);
        assertEquals("100", state.m_installedPkgGUID);
        assertEquals("subscribed", state.getsubscriptionStatus());

        ManagedAppHelperService.updateMAMUpgradeAvailTime(db, PROFILE);
        Cursor mam = db.getMAMPackageCursor(PKG, PROFILE);
        assertTrue(mam.moveToFirst());
        assertEquals("101", mam.getString(mam.getColumnIndex(ProfileDatabase.COLUMN_MAM_UPDATEAVAIL)));
        assertEquals("https://store/mail/101", mam.getString(mam.getColumnIndex(ProfileDatabase.COLUMN_MAM_DOWNLOAD_URL)));
        mam.close();
        ProfileDatabase.releaseProfileDatabase(db);
    }
}
