/*
 * Names the string ids for toolbar items and other screens' texts, each field spelled exactly as
 * its resource and listed in ASCII order of the names. Several labels have a _section partner,
 * among them camera default, front and rear, display settings, help, send F1, left and right
 * click, and extend display. The values are build-time ids for getString or setText, never to be
 * stored across builds.
 */
package resources;

/**
 * Texts that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class StringIds {
    /**
     * Private: constants only; R is this package's class, as no import names another.
     */
    private StringIds() {
    }

    /**
     * Five fields, through the double-underscore section6, carry a double underscore after the
     * prefix, so they sort ahead of the single-underscore ones.
     */
    public static final int citrix__toolbar_cast_display = R.string.citrix__toolbar_cast_display;
    public static final int citrix__toolbar_extend_display = R.string.citrix__toolbar_extend_display;
    public static final int citrix__toolbar_extend_display_message = R.string.citrix__toolbar_extend_display_message;
    public static final int citrix__toolbar_extend_display_section = R.string.citrix__toolbar_extend_display_section;
    /**
     * This and the single-underscore section6 below are distinct resources; the underscore count
     * decides which text a caller gets.
     */
    public static final int citrix__toolbar_section6 = R.string.citrix__toolbar_section6;
    /**
     * The camera label has no _section partner, while each of default, front and rear has one.
     */
    public static final int citrix_toolbar_camera = R.string.citrix_toolbar_camera;
    public static final int citrix_toolbar_camera_default = R.string.citrix_toolbar_camera_default;
    public static final int citrix_toolbar_camera_default_section = R.string.citrix_toolbar_camera_default_section;
    public static final int citrix_toolbar_camera_front = R.string.citrix_toolbar_camera_front;
    public static final int citrix_toolbar_camera_front_section = R.string.citrix_toolbar_camera_front_section;
    public static final int citrix_toolbar_camera_rear = R.string.citrix_toolbar_camera_rear;
    public static final int citrix_toolbar_camera_rear_section = R.string.citrix_toolbar_camera_rear_section;
    public static final int citrix_toolbar_connection_strength = R.string.citrix_toolbar_connection_strength;
    public static final int citrix_toolbar_ctrl_alt_del = R.string.citrix_toolbar_ctrl_alt_del;
    public static final int citrix_toolbar_devices = R.string.citrix_toolbar_devices;
    /**
     * Same id as res.Strings.disconnect; help, keyboard, magnifier and pointer below likewise
     * equal their res.Strings fields.
     */
    public static final int citrix_toolbar_disconnect = R.string.citrix_toolbar_disconnect;
    public static final int citrix_toolbar_display_settings = R.string.citrix_toolbar_display_settings;
    public static final int citrix_toolbar_display_settings_option = R.string.citrix_toolbar_display_settings_option;
    public static final int citrix_toolbar_display_settings_section = R.string.citrix_toolbar_display_settings_section;
    public static final int citrix_toolbar_help = R.string.citrix_toolbar_help;
    public static final int citrix_toolbar_help_section = R.string.citrix_toolbar_help_section;
    public static final int citrix_toolbar_keyboard = R.string.citrix_toolbar_keyboard;
    public static final int citrix_toolbar_magnifier = R.string.citrix_toolbar_magnifier;
    public static final int citrix_toolbar_pointer = R.string.citrix_toolbar_pointer;
    public static final int citrix_toolbar_scan_document = R.string.citrix_toolbar_scan_document;
    /**
     * ASCII order puts section10 and section11 between section1 and section2, so field order says
     * nothing about order on screen.
     */
    public static final int citrix_toolbar_section1 = R.string.citrix_toolbar_section1;
    public static final int citrix_toolbar_section10 = R.string.citrix_toolbar_section10;
    public static final int citrix_toolbar_section11 = R.string.citrix_toolbar_section11;
    public static final int citrix_toolbar_section2 = R.string.citrix_toolbar_section2;
    public static final int citrix_toolbar_section3 = R.string.citrix_toolbar_section3;
    public static final int citrix_toolbar_section4 = R.string.citrix_toolbar_section4;
    public static final int citrix_toolbar_section5 = R.string.citrix_toolbar_section5;
    public static final int citrix_toolbar_section6 = R.string.citrix_toolbar_section6;
    public static final int citrix_toolbar_section8 = R.string.citrix_toolbar_section8;
    public static final int citrix_toolbar_section9 = R.string.citrix_toolbar_section9;
    public static final int citrix_toolbar_send_F1 = R.string.citrix_toolbar_send_F1;
    public static final int citrix_toolbar_send_F1_section = R.string.citrix_toolbar_send_F1_section;
    public static final int citrix_toolbar_send_left_click = R.string.citrix_toolbar_send_left_click;
    public static final int citrix_toolbar_send_left_click_section = R.string.citrix_toolbar_send_left_click_section;
    public static final int citrix_toolbar_send_right_click = R.string.citrix_toolbar_send_right_click;
    public static final int citrix_toolbar_send_right_click_section = R.string.citrix_toolbar_send_right_click_section;
    public static final int citrix_toolbar_switch_apps = R.string.citrix_toolbar_switch_apps;
    /**
     * A string resource, so getString returns the flag as text for the caller to interpret.
     */
    public static final int display_settings_feature_flag = R.string.display_settings_feature_flag;
    /**
     * From here the fields drop the toolbar prefix and cover other texts, such as feedback email
     * and log sending.
     */
    public static final int emailNotSent = R.string.emailNotSent;
    public static final int feedbackBodyHeader = R.string.feedbackBodyHeader;
    public static final int feedbackRatingLine = R.string.feedbackRatingLine;
    public static final int feedbackSubject = R.string.feedbackSubject;
    public static final int fitToScreen = R.string.fitToScreen;
    public static final int highResolution = R.string.highResolution;
    /**
     * logExportFailed and sendingLogs are separate ids, one here and one at the end, since
     * placement follows the names only.
     */
    public static final int logExportFailed = R.string.logExportFailed;
    public static final int matchClientDpi = R.string.matchClientDpi;
    public static final int metroApps = R.string.metroApps;
    public static final int openingPlayStore = R.string.openingPlayStore;
    public static final int persistPermissionError = R.string.persistPermissionError;
    public static final int select_app_title = R.string.select_app_title;
    /**
     * A new string joins by a field named as its resource, placed to keep the ASCII order.
     */
    public static final int sendingLogs = R.string.sendingLogs;
}
