/*
 * Names the session toolbar's drawable ids, each field spelled as its resource and listed in ASCII
 * order of the names. Every ic_toolbar_ icon has an _inverse twin, and the five connectivity
 * levels appear in an ic_ set and a sym_ set. The values are build-time ids: pass them to views or
 * Resources, and never persist them across builds.
 */
package resources;

/**
 * Drawables that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class DrawableIds {
    /**
     * Private: constants only; R is this package's class, as no import names another.
     */
    private DrawableIds() {
    }

    /**
     * The levels run alphabetically, disconnected, excellent, fair, good, poor, not by strength,
     * so field order gives no ranking.
     */
    public static final int ic_session_toolbar_connectivity_disconnected = R.drawable.ic_session_toolbar_connectivity_disconnected;
    public static final int ic_session_toolbar_connectivity_excellent = R.drawable.ic_session_toolbar_connectivity_excellent;
    public static final int ic_session_toolbar_connectivity_fair = R.drawable.ic_session_toolbar_connectivity_fair;
    public static final int ic_session_toolbar_connectivity_good = R.drawable.ic_session_toolbar_connectivity_good;
    public static final int ic_session_toolbar_connectivity_poor = R.drawable.ic_session_toolbar_connectivity_poor;
    /**
     * Each icon is followed by its _inverse twin, since the twin's name sorts right after it; code
     * switching a button's look chooses one of the pair by state.
     */
    public static final int ic_toolbar_camera = R.drawable.ic_toolbar_camera;
    public static final int ic_toolbar_camera_inverse = R.drawable.ic_toolbar_camera_inverse;
    public static final int ic_toolbar_ctrl_alt_del = R.drawable.ic_toolbar_ctrl_alt_del;
    public static final int ic_toolbar_ctrl_alt_del_inverse = R.drawable.ic_toolbar_ctrl_alt_del_inverse;
    public static final int ic_toolbar_devices = R.drawable.ic_toolbar_devices;
    public static final int ic_toolbar_devices_inverse = R.drawable.ic_toolbar_devices_inverse;
    public static final int ic_toolbar_disconnect = R.drawable.ic_toolbar_disconnect;
    public static final int ic_toolbar_disconnect_inverse = R.drawable.ic_toolbar_disconnect_inverse;
    public static final int ic_toolbar_display_settings = R.drawable.ic_toolbar_display_settings;
    public static final int ic_toolbar_display_settings_inverse = R.drawable.ic_toolbar_display_settings_inverse;
    public static final int ic_toolbar_f1 = R.drawable.ic_toolbar_f1;
    public static final int ic_toolbar_f1_inverse = R.drawable.ic_toolbar_f1_inverse;
    public static final int ic_toolbar_help = R.drawable.ic_toolbar_help;
    public static final int ic_toolbar_help_inverse = R.drawable.ic_toolbar_help_inverse;
    public static final int ic_toolbar_keyboard = R.drawable.ic_toolbar_keyboard;
    public static final int ic_toolbar_keyboard_inverse = R.drawable.ic_toolbar_keyboard_inverse;
    /**
     * The inverse is spelled leftclick, as its drawable is, so a search for left_click misses it;
     * the same holds for rightclick below.
     */
    public static final int ic_toolbar_left_click = R.drawable.ic_toolbar_left_click;
    public static final int ic_toolbar_leftclick_inverse = R.drawable.ic_toolbar_leftclick_inverse;
    public static final int ic_toolbar_magnifier = R.drawable.ic_toolbar_magnifier;
    public static final int ic_toolbar_magnifier_inverse = R.drawable.ic_toolbar_magnifier_inverse;
    public static final int ic_toolbar_menu_scan_document = R.drawable.ic_toolbar_menu_scan_document;
    public static final int ic_toolbar_menu_scan_document_inverse = R.drawable.ic_toolbar_menu_scan_document_inverse;
    /**
     * These two hold the same ids as res.Drawables.pointer_off and pointer_on, so the pointer
     * button can use either holder.
     */
    public static final int ic_toolbar_pointer = R.drawable.ic_toolbar_pointer;
    public static final int ic_toolbar_pointer_inverse = R.drawable.ic_toolbar_pointer_inverse;
    public static final int ic_toolbar_quality = R.drawable.ic_toolbar_quality;
    public static final int ic_toolbar_quality_inverse = R.drawable.ic_toolbar_quality_inverse;
    public static final int ic_toolbar_right_click = R.drawable.ic_toolbar_right_click;
    public static final int ic_toolbar_rightclick_inverse = R.drawable.ic_toolbar_rightclick_inverse;
    public static final int ic_toolbar_switch_apps = R.drawable.ic_toolbar_switch_apps;
    public static final int ic_toolbar_switch_apps_inverse = R.drawable.ic_toolbar_switch_apps_inverse;
    /**
     * Backgrounds and popup pieces rather than icons, so they have no inverse twins.
     */
    public static final int ic_unified_toolbar_item_background_light_blue = R.drawable.ic_unified_toolbar_item_background_light_blue;
    public static final int ic_unified_toolbar_item_background_round = R.drawable.ic_unified_toolbar_item_background_round;
    public static final int ic_unified_toolbar_popup_background = R.drawable.ic_unified_toolbar_popup_background;
    /**
     * The triangles come in gray and light gray, each also as a 90rotate variant.
     */
    public static final int ic_unified_toolbar_popup_triangle_gray = R.drawable.ic_unified_toolbar_popup_triangle_gray;
    public static final int ic_unified_toolbar_popup_triangle_gray_90rotate = R.drawable.ic_unified_toolbar_popup_triangle_gray_90rotate;
    public static final int ic_unified_toolbar_popup_triangle_light_gray = R.drawable.ic_unified_toolbar_popup_triangle_light_gray;
    public static final int ic_unified_toolbar_popup_triangle_light_gray_90rotate = R.drawable.ic_unified_toolbar_popup_triangle_light_gray_90rotate;
    /**
     * The sym_ set repeats the five levels of the ic_ set above under the same level names, in the
     * same alphabetical order.
     */
    public static final int sym_session_toolbar_connectivity_disconnected = R.drawable.sym_session_toolbar_connectivity_disconnected;
    public static final int sym_session_toolbar_connectivity_excellent = R.drawable.sym_session_toolbar_connectivity_excellent;
    public static final int sym_session_toolbar_connectivity_fair = R.drawable.sym_session_toolbar_connectivity_fair;
    public static final int sym_session_toolbar_connectivity_good = R.drawable.sym_session_toolbar_connectivity_good;
    public static final int sym_session_toolbar_connectivity_poor = R.drawable.sym_session_toolbar_connectivity_poor;
}
