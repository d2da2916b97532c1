/*
 * Settings item that lets the user turn a gesture option on or off, stored as a boolean under
 * "GesturePrefsKey" in the multiprocess preferences file "GesturePrefsFile", with true as the
 * default. createView picks a layout from the toolbar style, the screen type and distinct
 * multitouch support. bindView then wires either an image button that flips the stored value or a
 * switch that writes its checked state. Both paths write the preference at once on each user
 * change.
 */
package app.ui2;

import app.resources.DrawableIds2;
import app.resources.LayoutIds;
import app.resources.StyleIds;
import app.resources.ViewIds;
import app.multiprocess.MultiprocessSharedPreferences;

import app.dialog.SettingsItem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;

public class GestureSettingsItem extends SettingsItem {
    /**
     * Read once when the item is created, so createView, bindView and setupButtons all see the
     * same toolbar style.
     */
    boolean useImageButton = ToolbarUtil.isNewToolbarEnabled();

    /**
     * The value lives in a one-element array so the click lambda can flip it, since captured
     * locals must be effectively final. Each click inverts it, writes it, then swaps the icon to
     * match.
     */
    private static void toggleGestureImage(boolean[] input, MultiprocessSharedPreferences preferences, AppCompatImageButton image, View v) {
        input[0] = !input[0];
        preferences.putBoolean("GesturePrefsKey", input[0]);
        image.setImageResource(input[0] ? DrawableIds2.gestureEnabled : DrawableIds2.gestureDisabled);
    }

    /**
     * Writes the switch's new state straight to the preference with no local copy.
     */
    private static void onGestureToggled(MultiprocessSharedPreferences preferences, CompoundButton b, boolean isChecked) {
        preferences.putBoolean("GesturePrefsKey", isChecked);

    }

    @Override
    public int getThemeResId() {
        return StyleIds.gestureSettings;
    }

    @Override
    public View createView(LayoutInflater layoutInflater) {
        Context ctx = layoutInflater.getContext();
        // Distinct multitouch means the screen tracks separate touch points independently.
        boolean isMultiTouchSupported = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        int layoutId = selectLayout(isMultiTouchSupported, PlatformUtils.isTablet(ctx));
        // Inflated with a null root, so the layout params on the root element of the layout are
        // not applied.
        return layoutInflater.inflate(layoutId,null);

    }

    @Override
    public void bindView(View pInflatedContent, Activity act) {

        MultiprocessSharedPreferences prefs = MultiprocessPreferenceHelper.getPreferences(act.getApplicationContext(), "GesturePrefsFile");

        // Read once per bind; later changes made elsewhere are not reflected until the view is
        // bound again.
        final boolean buttons[] = {prefs.getBoolean("GesturePrefsKey", true)};
        if (useImageButton) {
            pInflatedContent.setBackgroundResource(DrawableIds2.gestureItemBackground);
            AppCompatImageButton image = (AppCompatImageButton) pInflatedContent.findViewById((ViewIds.gestureToggleButton));

            // Sets the initial icon from the stored value before any click is handled.
            if (buttons[0]) {
                image.setImageResource(DrawableIds2.gestureEnabled);
            } else {
                image.setImageResource(DrawableIds2.gestureDisabled);
            }

            image.setOnClickListener((v) -> {
                toggleGestureImage(buttons, prefs, image, v);
            });
        }
        else {
            CompoundButton enabled = (CompoundButton) pInflatedContent.findViewById(ViewIds.gestureSwitch);
            // Set before the listener is attached, so the initial state is not written back to
            // preferences.
            enabled.setChecked(buttons[0]);

            enabled.setOnCheckedChangeListener((b, isChecked) -> {
                onGestureToggled(prefs, b, isChecked);
            });


        }

    }

    @Override
    public void setupTitle(AlertDialog pDialog) {
    }

    @Override
    public void setupButtons(AlertDialog pDialog) {
        // Lets a touch outside close the dialog.
        pDialog.setCanceledOnTouchOutside(true);
        if (useImageButton) {
            Window window = pDialog.getWindow();
            if (window != null) {
                // The value 50 is applied as top and bottom padding in pixels on the window's
                // decor view.
                int color = 50;
                window.getDecorView().setPadding(0, color, 0, color);
            }
        }
    }

    @Override
    public void onDialogShown(AlertDialog pDialog) {

    }

    // Picks the layout for the toolbar style, the screen type and multitouch support.
    public int selectLayout(boolean isMultitouchSupported, boolean isTablet) {
        // The tablet flag is ignored for the toolbar style. For example, the switch style on a
        // tablet without distinct multitouch returns gestureTablet, and with it returns
        // gestureTabletMultitouch.
        if (useImageButton) {
            return (isMultitouchSupported ? LayoutIds.gestureToolbarMultitouch : LayoutIds.gestureToolbar);
        }
        else {
            if (isTablet) {
                return (isMultitouchSupported ? LayoutIds.gestureTabletMultitouch : LayoutIds.gestureTablet);
            }
            else {
                return (isMultitouchSupported ? LayoutIds.gesturePhoneMultitouch : LayoutIds.gesturePhone);
            }
        }
    }

}
