package com.pelvaro.common.uihdx.clientdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import com.pelvaro.Receiver.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's AppCompat activities run on the AndroidX and Material AARs: their classes come from the unpacked
 * classes.jar files, their layouts, styles and attributes from the AARs' res/ that aapt compiled with the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class DummyTestActivityTest {

    @Test
    public void appCompatActivityInflatesTheLibraryDecorUnderTheAppTheme() {
        ActivityController<DummyTestActivity> controller = Robolectric.buildActivity(DummyTestActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        DummyTestActivity activity = controller.setup().get();

        // appcompat's decor layout, inflated under AppTheme, holds its Toolbar as the action bar.
        View bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar instanceof Toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) bar).getTitle().toString());

        // AppTheme takes Material's colour attributes from its parent theme.
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnPrimary, value, true));
    }
}
