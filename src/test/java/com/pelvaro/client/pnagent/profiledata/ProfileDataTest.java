/*
 * Saves a store row with a gateway through ProfileDatabase and reads it back with
 * InMemoryProfileDataHandler.getProfile, which builds ProfileData from the row and keeps it in the
 * handler's cache. setUp opens the database and registers a set-up Activity with
 * ActivitiesManager; tearDown releases the same database.
 */
package com.pelvaro.client.pnagent.profiledata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.security.SecretKeyEncryptor;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A store saved in the profile database loads back as the in-memory ProfileData the store list works with. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDataTest {

    private Context context;
    private ProfileDatabase db;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        db = ProfileDatabase.obtainProfileDatabase(context);
        ActivitiesManager.getInstance().registerActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Pairs with obtainProfileDatabase in setUp.
        ProfileDatabase.releaseProfileDatabase(db);
    }

    @Test
    public void savedProfileLoadsBackWithItsAddressGatewayUserAndDecryptedPassword() throws Exception {
        SecretKeyEncryptor encryptor = SecretKeyEncryptor.getInstance(context);
        // The password is stored as cipher text along with the encryptor's IV type, and the loaded
        // profile must hold the plain characters.
        int id = (int) db.createProfileEntry("Main", ProfileDatabase.PROFILE_TYPE_AGDS, "alice",
                encryptor.getCipherText("s3cret".getBytes(StandardCharsets.UTF_8)), encryptor.getEncryptionIVType(), "CORP",
                "https://store.example.test\\Store", -1, false, null, false, false);
        // The row id comes back as a long and is cast; a value of 0 or less means the insert did
        // not happen.
        assertTrue("the store was not saved", id > 0);
        int gw = (int) db.insertGatewayEntry(id, "gw", 1, 1, 0, "https://gw.example.test",
                StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
        // The gateway becomes m_defaultGateway only once it is set as the profile's default.
        db.setProfileDefaultGatewayId(id, gw);
        try {
            ProfileData profile = InMemoryProfileDataHandler.getProfile(context, db, id);

            // The backslash before Store is saved as written and comes back as a forward slash.
            assertEquals("https://store.example.test/Store", profile.m_serverAddress);
            assertEquals("https://gw.example.test", profile.m_defaultGateway);
            assertEquals("alice", profile.m_userName);
            assertEquals("CORP", profile.m_domain);
            assertArrayEquals("s3cret".toCharArray(), profile.m_password);
            // A second load returns the same object from the handler's cache rather than a new
            // one.
            assertSame(profile, InMemoryProfileDataHandler.getProfile(context, db, id));
        } finally {
            // Removes the cached profile so it cannot leak into another test.
            InMemoryProfileDataHandler.getInstance().deleteProfile(id);
        }
    }

    @Test
    public void aRowIdWithNoSavedProfileIsRejected() {
        try {
            // No row with id 4242 is created here, so getProfile must throw
            // InvalidProfileException.
            InMemoryProfileDataHandler.getProfile(context, db, 4242);
            fail("a profile was made for a row that does not exist");
        } catch (InvalidProfileException expected) {
            // The failed load must leave nothing cached under that id.
            assertFalse(InMemoryProfileDataHandler.getInstance().containsProfile(4242));
        }
    }
}
