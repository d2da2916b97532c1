/*
 * Holds drawable resource ids under the names the code reads, each field copied from the matching
 * R.drawable entry generated from src/main/res. Many entries come in state pairs or sets, such as
 * Off/On, Disabled/Enabled, Collapsed/Expanded, Enter/Exit, Active/Idle and Fair/Good/Poor, and
 * each member of a set is its own separate id.
 */
package app.resources;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DrawableIds2 {
    /**
     * Private, so the holder serves only as a namespace of constants and cannot be created from
     * other classes.
     */
    private DrawableIds2() {
    }

    /**
     * Field names mix camelCase, snake_case and upper case. Each must stay as written because
     * callers use these exact names, while the right-hand side follows the resource file name.
     */
    public static final int defaultAppIcon = R.drawable.default_app_icon;
    public static final int dialogBackground = R.drawable.dialog_background;
    public static final int extendedKeysOff = R.drawable.extended_keys_off;
    public static final int extendedKeysOn = R.drawable.extended_keys_on;
    public static final int fullscreenEnter = R.drawable.fullscreen_enter;
    public static final int fullscreenExit = R.drawable.fullscreen_exit;
    public static final int gestureDisabled = R.drawable.gesture_disabled;
    public static final int gestureEnabled = R.drawable.gesture_enabled;
    public static final int gestureGuideOff = R.drawable.gesture_guide_off;
    public static final int gestureGuideOn = R.drawable.gesture_guide_on;
    public static final int gestureItemBackground = R.drawable.gesture_item_background;
    public static final int guideCollapsed = R.drawable.guide_collapsed;
    public static final int guideExpanded = R.drawable.guide_expanded;
    public static final int hideArrowActive = R.drawable.hide_arrow_active;
    public static final int hideArrowIdle = R.drawable.hide_arrow_idle;
    /**
     * The upper-case names are ordinary int ids like the rest; the casing changes nothing in how
     * they are read.
     */
    public static final int KEYBOARD_OFF = R.drawable.keyboard_off;
    public static final int KEYBOARD_ON = R.drawable.keyboard_on;
    public static final int keyboardHelpOff = R.drawable.keyboard_help_off;
    public static final int keyboardHelpOn = R.drawable.keyboard_help_on;
    public static final int multitouchModeIcon = R.drawable.multitouch_mode_icon;
    public static final int notchLandscapeOff = R.drawable.notch_landscape_off;
    public static final int notchLandscapeOn = R.drawable.notch_landscape_on;
    public static final int notchPortraitOff = R.drawable.notch_portrait_off;
    public static final int notchPortraitOn = R.drawable.notch_portrait_on;
    public static final int panModeIcon = R.drawable.pan_mode_icon;
    public static final int refreshOff = R.drawable.refresh_off;
    public static final int refreshOn = R.drawable.refresh_on;
    /**
     * Renaming or deleting this drawable in res breaks compilation here, because the generated R
     * field goes away.
     */
    public static final int scroll_arrow_back = R.drawable.scroll_arrow_back;
    public static final int scroll_arrow_forward = R.drawable.scroll_arrow_forward;
    public static final int scrollModeIcon = R.drawable.scroll_mode_icon;
    public static final int snackbarBackground = R.drawable.snackbar_background;
    /**
     * The phone and tablet backgrounds have different names, so they are two resources rather than
     * qualifier variants of one. Resource folders cannot choose between them; the choice has to be
     * made in code.
     */
    public static final int snooze_spinner_background_phone = R.drawable.snooze_spinner_background_phone;
    public static final int snooze_spinner_background_tablet = R.drawable.snooze_spinner_background_tablet;
    public static final int switchDisplayOff = R.drawable.switch_display_off;
    public static final int switchDisplayOn = R.drawable.switch_display_on;
    public static final int tipsFair = R.drawable.tips_fair;
    public static final int tipsGood = R.drawable.tips_good;
    public static final int tipsPoor = R.drawable.tips_poor;
    public static final int toolbar_compact = R.drawable.toolbar_compact;
    public static final int toolbar_expanded = R.drawable.toolbar_expanded;
}
