/*
 * Creates the store list screen without running its lifecycle and calls its settings and about
 * actions. It then takes the two started intents in order and resolves each one against the
 * package manager. Each intent must resolve to the very class its explicit component names.
 */
package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings and about screens that every screen's menu opens resolve to activities the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void settingsAndAboutFromTheMenuResolveToDeclaredScreens() {
        BaseActivity screen = Robolectric.buildActivity(StoreListActivity.class).get();
        screen.openStoreSettings("store1");
        screen.showAboutBox();

        // The intents come back in the order the calls were made. An undeclared screen makes
        // resolveActivity return null, and the loop then throws.
        for (Intent sent : new Intent[] {shadowOf(screen).getNextStartedActivity(), shadowOf(screen).getNextStartedActivity()}) {
            ResolveInfo declared = screen.getPackageManager().resolveActivity(sent, 0);
            assertEquals(sent.getComponent().getClassName(), declared.activityInfo.name);
        }
    }
}
