package com.pelvaro.client.Receiver.repository.softtoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.auth.ui.AuthDialogActivity;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenFileHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import resources.ResourceIds;

/**
 * An .sdtid file opened with VIEW reaches the handler the manifest names, which copies it and hands the copy to the
 * token import: the password prompt is answered and the import runs in the soft-token library, whose stand-in
 * refuses token files, so the import's error reaches the user.
 */
@RunWith(RobolectricTestRunner.class)
public class SdtidFileHandlerTest {
    private static final byte[] TOKEN = "<?xml version=\"1.0\"?><TKNBatch><TKN><SN>000123456789</SN></TKN></TKNBatch>"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void sdtidFileOpenedWithViewReachesTheTokenImport() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File file = new File(app.getFilesDir(), "token.sdtid");
        Files.write(file.toPath(), TOKEN);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/sdtid");
        assertEquals(SdtidFileHandler.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        SdtidFileHandler handler = Robolectric.buildActivity(SdtidFileHandler.class, view).setup().get();
        Intent toImport = await(() -> shadowOf(handler).getNextStartedActivity());
        assertEquals(RSATokenFileHandler.class.getName(), toImport.getComponent().getClassName());
        assertArrayEquals(TOKEN, Files.readAllBytes(new File(toImport.getData().getPath()).toPath()));
        assertTrue(handler.isFinishing());

        Robolectric.buildActivity(RSATokenFileHandler.class, toImport).setup();
        Intent prompt = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(AuthDialogActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(AuthDialogActivity.class, prompt).setup();
        View form = await(() -> ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((EditText) find(form, EditText.class, null)).setText("secret");
        find(form, Button.class, app.getString(com.pelvaro.Receiver_Classic.R.string.strOk)).performClick();

        String error = app.getString(ResourceIds.rsaFormatInternalError);
        await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && find(shown.getWindow().getDecorView(), TextView.class, error) != null ? shown : null;
        });
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
