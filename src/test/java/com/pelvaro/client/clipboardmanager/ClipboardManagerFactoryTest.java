package com.pelvaro.client.clipboardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session's clipboard: the shared manager writes plain text to the device clipboard, reports each change
 * with itself as the source, and stops reporting once released.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardManagerFactoryTest {

    @After
    public void release() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManagerFactory.releaseIntance(ClipboardManagerFactory.getInstance(context));
    }

    @Test
    public void sharedManagerCopiesTextBothWaysAndReportsChangesUntilReleased() {
        Context context = RuntimeEnvironment.getApplication();
        ICitrixClipboardManager manager = ClipboardManagerFactory.getInstance(context);
        assertSame(manager, ClipboardManagerFactory.getInstance(context));
        assertTrue(manager instanceof HoneycombClipboardManager);

        final List<ICitrixClipboardManager> changes = new ArrayList<>();
        manager.setClipboardChangeCallback(changes::add);

        // Host text goes to the device clipboard as one text/plain item.
        manager.setText("from the host");
        ClipboardManager device = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = device.getPrimaryClip();
        assertEquals(1, clip.getItemCount());
        assertEquals("text/plain", clip.getDescription().getMimeType(0));
        assertEquals("from the host", clip.getItemAt(0).getText().toString());
        assertEquals(1, changes.size());
        assertSame(manager, changes.get(0));

        // Text another app copies is read back through the same manager.
        device.setPrimaryClip(ClipData.newPlainText("label", "from the device"));
        assertEquals(2, changes.size());
        assertEquals("from the device", manager.getText().toString());

        // A stale instance leaves the shared one alone; releasing the shared one stops its reports.
        ClipboardManagerFactory.releaseIntance(new HoneycombClipboardManager(context));
        assertSame(manager, ClipboardManagerFactory.getInstance(context));
        ClipboardManagerFactory.releaseIntance(manager);
        device.setPrimaryClip(ClipData.newPlainText("label", "after release"));
        assertEquals(2, changes.size());
        assertNotSame(manager, ClipboardManagerFactory.getInstance(context));
    }
}
