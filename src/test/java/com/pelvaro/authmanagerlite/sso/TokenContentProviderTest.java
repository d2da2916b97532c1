package com.pelvaro.authmanagerlite.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token provider starts with the AuthManagerLite modules from the manifest; this app's own
 * calls read back what they stored, and a caller whose package is not known is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenContentProviderTest {

    @Test
    public void storesForItsOwnAppAndRefusesAnUnknownCaller() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("serviceUrl", "https://store.example.com/Citrix/Store");
        values.put("challenge", "{\"realm\":\"store\"}");

        try (ContentProviderClient client = resolver.acquireContentProviderClient(TokenContentProvider.URL_CHALLENGE_URI)) {
            client.insert(TokenContentProvider.URL_CHALLENGE_URI, values);
            try (Cursor cursor = client.query(TokenContentProvider.URL_CHALLENGE_URI, null, "serviceUrl = ? ",
                    new String[] {"https://store.example.com/Citrix/Store"}, null)) {
                cursor.moveToFirst();
                assertEquals("{\"realm\":\"store\"}", cursor.getString(0));
            }
        }

        assertNull(resolver.insert(TokenContentProvider.URL_CHALLENGE_URI, values));
        assertNull(resolver.query(TokenContentProvider.URL_CHALLENGE_URI, null, null, null, null));
        assertEquals(0, resolver.delete(TokenContentProvider.CLEAN_DATABASE_URI, null, null));
    }
}
