/*
 * Static wrappers for Ice Cream Sandwich level calls: treating a Preference as a two-state switch,
 * detecting mouse button presses in motion events, setting low-profile system UI, and adjusting
 * the action bar icon and home button.
 */
package com.pelvaro.client.VersionSpecific;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ICSHelper {

	/**
	 * p must be a TwoStatePreference, for example after isSwitchPreference returns true; any other
	 * Preference throws ClassCastException, and getSwitchPreferenceState has the same rule.
	 */
	public static void setSwitchPreferenceState(Preference p, boolean bChecked)
	{
		((TwoStatePreference)p).setChecked(bChecked);
	}

    /**
     * Compares the whole button state, so only a lone primary or lone secondary press counts. Both
     * buttons together, or no button as in a touch event, return false.
     */
    public static boolean isMouseOriginatedEvent(MotionEvent event) {
        int buttonState = event.getButtonState();
        return (buttonState == MotionEvent.BUTTON_PRIMARY ||
                buttonState == MotionEvent.BUTTON_SECONDARY);

    }

    public static boolean isSwitchPreference(Preference p) {
        return p instanceof TwoStatePreference;
	}

    public static boolean getSwitchPreferenceState(Preference p)
    {
        return ((TwoStatePreference) p).isChecked();
    }

    /**
     * Unlike the Honeycomb version, sets the flag unconditionally, replacing any flags already
     * set.
     */
    public static void enterLightsOutMode(View v)
    {
        v.setSystemUiVisibility(0x00000001);// low profile
    }

    public static void setActionBarIcon(Activity activity, int resourceId) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(resourceId);
        }
    }

    public static void setActionBarHomeButtonEnabled(Activity activity, boolean enabled) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enabled);
        }
    }
}
