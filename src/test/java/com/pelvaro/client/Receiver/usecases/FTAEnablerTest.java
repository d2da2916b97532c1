/*
 * Checks that a PDF becomes openable through the app only after a store's PDF app is recorded and
 * the enabler runs. The test resolves one ACTION_VIEW intent for a PDF content URI twice through
 * the package manager. The first time nothing answers. The second time the answer is an alias
 * activity whose target is the file-type launch activity.
 */
package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.Receiver.repository.storage.SQLLiteDBWrapper;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.ui.activities.FTAAppsLaunchActivity;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file type that a store publishes an app for opens in the app once the enabler turns on its alias. */
@RunWith(RobolectricTestRunner.class)
public class FTAEnablerTest {

    @Test
    public void aPdfOpensInTheFileTypeLauncherOnlyAfterTheStoreEnablesIt() throws Exception {
        PackageManager pm = ApplicationProvider.<Context>getApplicationContext().getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/report.pdf"), "application/pdf");
        // Before any store has recorded a PDF app, no activity resolves this intent, so the later
        // match comes from the steps in between.
        assertNull(pm.resolveActivity(view, 0));

        PnaStore store = new PnaStore("store.example.test", new URL("https://store.example.test/"), "Store");
        // The database row ties the store id to an app link and a MIME type. Calling
        // updateMimeTypes with true is then expected to enable the alias for that type.
        SQLLiteDBWrapper.getInstance().addFTAApps(store.getStoreId(), "https://store.example.test/app.ica", "application/pdf");
        new FTAEnabler().updateMimeTypes(store, true);

        ResolveInfo opened = pm.resolveActivity(view, 0);
        // The alias name is the activities package plus the MIME type with its slash turned into
        // an underscore, so application/pdf gives application_pdf.
        assertEquals("com.pelvaro.client.Receiver.ui.activities.application_pdf", opened.activityInfo.name);
        assertEquals(FTAAppsLaunchActivity.class.getName(), opened.activityInfo.targetActivity);
    }
}
