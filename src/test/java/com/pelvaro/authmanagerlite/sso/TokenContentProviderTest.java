/*
 * Registers the token provider under its authority and sends an insert, a query and a delete
 * through the application's ContentResolver, where the caller's package cannot be told. Each call
 * must be refused: insert and query give null, and delete reports zero rows.
 */
package com.pelvaro.authmanagerlite.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token provider starts with the AuthManagerLite modules, and refuses a
 * caller whose package it cannot tell: no insert, no query, nothing deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenContentProviderTest {

    @Test
    public void refusesACallerWhosePackageIsUnknown() {
        Robolectric.setupContentProvider(TokenContentProvider.class, "com.pelvaro.Receiver.tokenprovider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("serviceUrl", "https://store.example.com/Citrix/Store");
        values.put("challenge", "{\"realm\":\"store\"}");

        // Pins the full challenge URI, so any change to its authority or path shows up here first.
        assertEquals("content://com.pelvaro.Receiver.tokenprovider/v1/urlChallenge", TokenContentProvider.URL_CHALLENGE_URI.toString());
        assertNull(resolver.insert(TokenContentProvider.URL_CHALLENGE_URI, values));
        assertNull(resolver.query(TokenContentProvider.URL_CHALLENGE_URI, null, null, null, null));
        // The delete goes to the clean-database URI, not the challenge URI, and zero means no rows
        // were removed.
        assertEquals(0, resolver.delete(TokenContentProvider.CLEAN_DATABASE_URI, null, null));
    }
}
