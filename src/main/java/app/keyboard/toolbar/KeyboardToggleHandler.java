/*
 * Drives a toolbar panel that acts as a soft keyboard, moving it through the DOWN, COMING_UP, UP
 * and GOING_DOWN states of the stateful keyboard base class. The constructor shows a preferences
 * button only when the preferences activity class is found by reflection, and wires a toggle view
 * whose clicks flip a flag that keeps the panel up. show2 and hide2 register the caller's
 * listener, then either settle the state at once and notify, or begin a transition by changing
 * panel visibility without notifying. setSession must be called before the preferences button is
 * pressed, since launching reads a window context from the session.
 */
package app.keyboard.toolbar;

import app.resources.DrawableIds2;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.common.uihdx.util.ReflectUtils;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SizeAwareSoftKeyboard;
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.ActivityHost;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.util.LogFacade;

public class KeyboardToggleHandler extends SizeAwareSoftKeyboard.StatefulSoftKeyboard {

    private View panel;
    /**
     * When true, hide2 goes straight to DOWN and leaves the panel visible; it starts false, so the
     * toggle begins off.
     */
    private boolean toggled = false;
    private IcaSessionManager session = null;

    ImageButton button = null;
    /**
     * Set by setButtonHidden; while true, show2 still moves to COMING_UP but does not make the
     * panel visible.
     */
    boolean buttonHidden = false;

    public KeyboardToggleHandler(final Activity activity, final View panel, final ActivityHost host) {
        this.panel = panel;
        Class prefsClass = ReflectUtils.findClassOrNull("com.pelvaro.client.Receiver.ui.activities.PreferencesActivity");
        if (prefsClass != null) {

            final Class finalPrefsClass = prefsClass;
            View prefs = panel.findViewById(ViewIds.PREFERENCES_BUTTON);
            prefs.setVisibility(View.VISIBLE);
            prefs.setOnClickListener(v -> openPreferences(host, activity, finalPrefsClass, v));
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the panel layout.
            panel.findViewById(ViewIds.PREFERENCES_BUTTON).setVisibility(View.INVISIBLE);
        }

        View keyboardToggle = panel.findViewById(ViewIds.KEYBOARD_TOGGLE);
        toggleView = keyboardToggle;
        // The touch listener consumes ACTION_DOWN and fires performClick on ACTION_UP, so the
        // click listener below runs on release.
        keyboardToggle.setOnTouchListener(KeyboardToggleHandler::handleTouch);

        keyboardToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //toggle whether the panel stays visible
                setToggled(!isToggled());
                toggleView.setContentDescription(activity.getString(isToggled() ? ResourceIds.TOGGLE_ON_DESCRIPTION : ResourceIds.TOGGLE_OFF_DESCRIPTION));
                v.setBackgroundResource(isToggled() ?
                        DrawableIds2.KEYBOARD_ON :
                        DrawableIds2.KEYBOARD_OFF);
                // Turning the toggle off while the state is already DOWN hides the panel that the
                // toggle had kept visible.
                if (!isToggled() && state == ISoftKeyboard.State.DOWN) {
                    getPanel().setVisibility(View.GONE);
                }
            }
        });

        keyboardToggle.setContentDescription(activity.getString(toggled ? ResourceIds.TOGGLE_ON_DESCRIPTION : ResourceIds.TOGGLE_OFF_DESCRIPTION));
    }

    private void openPreferences(ActivityHost host, Activity activity, Class finalPrefsClass, View v) {
        host.release();

        Intent i = new Intent(activity, finalPrefsClass);
        // The extra marks the preferences activity as started from a session; its result returns
        // through ActivityForResultInterface under request code 5000.
        i.putExtra("launchedFromSessionKey", true);
        ActivityForResultInterface.launchForResult(i, 5000, this.session.getWindowContextInstance());
    }

    private static boolean handleTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                v.performClick();
                return true;
            default:
                // Other actions, such as moves and cancels, return false and are not consumed.
                return false;
        }
    }
    private View toggleView;

    @Override
    public void show2(ISoftKeyboard.StateListener listener) {
        addListener(listener);
        switch (state) {
            case DOWN:
                // An already visible panel, or thinwire mode 3 or 2, counts as already up: the
                // state jumps to UP and listeners are notified at once, with no visibility change.
                if (this.getPanel().getVisibility() == View.VISIBLE || SessionInfo2.getInstance().getThinwireMode() == 3 || SessionInfo2.getInstance().getThinwireMode() == 2) {
                    state = ISoftKeyboard.State.UP;
                    notifyListeners();
                    break;
                }

                // Otherwise the state becomes COMING_UP and the panel is shown unless the button
                // is hidden; listeners are not notified here.
                state = ISoftKeyboard.State.COMING_UP;
                if (!buttonHidden)
                    getPanel().setVisibility(android.view.View.VISIBLE);
                break;

            case UP:
                // Already UP, so the listeners, including the one just added, are simply notified
                // again.
                notifyListeners();
                break;
        }
    }

    @Override
    public void hide2(ISoftKeyboard.StateListener listener) {
        addListener(listener);
        LogFacade.logVerbose("EKHandler", "Resizing - hide, skipResizingExperienceOnce");
        // Every hide request asks the resizing logic to skip its next pass, before the state is
        // checked.
        ResizingUtil.Companion.skipResizingExperienceOnce();
        switch (state) {
            case UP:
                // A panel that is not visible, or one held up by the toggle, goes straight to DOWN
                // with an immediate notify and its visibility left unchanged.
                if (getPanel().getVisibility() != View.VISIBLE || isToggled()) {
                    state = ISoftKeyboard.State.DOWN;
                    notifyListeners();
                    break;

                }
                // Otherwise the state becomes GOING_DOWN and the panel is removed from layout with
                // GONE, again without notifying.
                state = ISoftKeyboard.State.GOING_DOWN;
                getPanel().setVisibility(View.GONE);
                break;

            case DOWN:
                notifyListeners();
                break;
        }
    }

    public void setSession(IcaSessionManager session) {
        this.session = session;
    }

    /**
     * Starts as VISIBLE, so unhiding before any hide shows the button.
     */
    private int savedVisibility = View.VISIBLE;

    /**
     * Returns the visibility applied to the button: GONE when hiding, the saved visibility when
     * unhiding, or -1 when no button is set, in which case only the flag changes. Example: hiding
     * a VISIBLE button saves VISIBLE and returns GONE; unhiding then restores it and returns
     * VISIBLE.
     */
    public int setButtonHidden(boolean value) {
        buttonHidden = value;
        if (button != null) {
            if (value) {
                savedVisibility = button.getVisibility();
                button.setVisibility(View.GONE);
                return View.GONE;
            }else{
                button.setVisibility(savedVisibility);
                return savedVisibility;
            }
        }
        return -1;
    }

    public void setButton(ImageButton button) {
        this.button = button;
    }

    /* Accessor and mutator methods */
    View getPanel() {
        return panel;
    }

    boolean isToggled() {
        return toggled;
    }

    void setToggled(boolean toggled) {
        this.toggled = toggled;
    }
}
