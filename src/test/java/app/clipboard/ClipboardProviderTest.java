/*
 * Checks ClipboardProvider's shared Clipboard against Robolectric's ClipboardManager. getInstance
 * must return the same object twice, and setText must reach the device clipboard as plain text. A
 * listener must hear that change exactly once. After release, later writes go unheard and
 * getInstance builds a new object.
 */
package app.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The session's clipboard channel reads and writes the device clipboard through the one
 * Clipboard that ClipboardProvider shares per process, and hears of changes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardProviderTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void releaseShared() {
        // Releases the provider's static instance after each test so it does not carry into the
        // next.
        ClipboardProvider.release(ClipboardProvider.instance);
    }

    @Test
    public void sharedClipboardWritesTheDeviceClipboardAndReportsChangesUntilReleased() {
        Clipboard clipboard = ClipboardProvider.getInstance(context);
        assertSame(clipboard, ClipboardProvider.getInstance(context));

        List<CharSequence> heard = new ArrayList<>();
        clipboard.startListening(changed -> heard.add(changed.getText()));
        clipboard.setText("copied in the session");
        // The main looper is idled so any posted change notice runs before the checks.
        ShadowLooper.idleMainLooper();

        ClipboardManager system = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied in the session", system.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("text/plain", system.getPrimaryClip().getDescription().getMimeType(0));
        assertEquals(1, heard.size());
        assertEquals("copied in the session", heard.get(0).toString());

        ClipboardProvider.release(clipboard);
        // A write after release, followed by idling, leaves the count at one, showing the listener
        // no longer fires.
        clipboard.setText("after release");
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
        assertNotSame(clipboard, ClipboardProvider.getInstance(context));
    }
}
