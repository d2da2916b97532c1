/*
 * Writes an .ica file to the cache directory, checks that a VIEW intent for it resolves to
 * IcaFileHandler, and runs the handler. The handler's AsyncTask work runs inline and the main
 * looper is drained, so the launcher intent it starts can be read back.
 */
package com.pelvaro.hdx.client.MimeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.hdx.client.gui.launcherActivity.HDXEngineLauncherActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * An .ica file opened with VIEW reaches the handler the manifest names, which loads its text and hands it to the
 * engine launcher that starts the session.
 */
@RunWith(RobolectricTestRunner.class)
public class IcaFileHandlerTest {

    @After
    public void tearDown() {
        // Undoes overrideExecutor so other tests get the normal AsyncTask executor.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void icaFileOpenedWithViewStartsTheEngineLauncherWithItsText() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String ica = "[WFClient]\nVersion=2\n[ApplicationServers]\nNotepad=\n[Notepad]\nAddress=localhost:1494\n";
        File file = new File(context.getCacheDir(), "launch.ica");
        Files.write(file.toPath(), ica.getBytes(StandardCharsets.UTF_8));
        // The MIME type application/x-ica is part of what the manifest must match to pick the
        // handler.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-ica");
        assertEquals(IcaFileHandler.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Makes AsyncTask background work run on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IcaFileHandler handler = Robolectric.buildActivity(IcaFileHandler.class, view).setup().get();
        // Runs the work the handler posted to the main thread, which starts the launcher.
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = shadowOf(handler).getNextStartedActivity();
        assertEquals(HDXEngineLauncherActivity.class.getName(), launch.getComponent().getClassName());
        // The extra holds the file's text unchanged.
        assertEquals(ica, launch.getStringExtra("IntentKeyIcaFile"));
        // The handler finishes itself once it has handed the file on.
        assertTrue(handler.isFinishing());
    }
}
