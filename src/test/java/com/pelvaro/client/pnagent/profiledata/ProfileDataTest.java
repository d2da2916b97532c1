package com.pelvaro.client.pnagent.profiledata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store list loads its profiles from the profile database into the in-memory ProfileData. */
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
        ProfileDatabase.releaseProfileDatabase(db);
    }

    @Test
    public void aRowIdWithNoSavedProfileIsRejected() {
        try {
            InMemoryProfileDataHandler.getProfile(context, db, 4242);
            fail("a profile was made for a row that does not exist");
        } catch (InvalidProfileException expected) {
            assertFalse(InMemoryProfileDataHandler.getInstance().containsProfile(4242));
        }
    }
}
