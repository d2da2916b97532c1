/*
 * Maps layout resources, plus two view ids, to the field names the code uses. Each value is taken
 * from the R class that aapt generates from src/main/res.
 */
package app.resources;

/**
 * Resources that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class LayoutIds {
    /**
     * Private constructor, so this class is only a holder of constants.
     */
    private LayoutIds() {
    }

    public static final int activity_csilayout = R.layout.activity_csilayout;
    public static final int activity_notification_dialog = R.layout.activity_notification_dialog;
    public static final int activityManageUsbDevices = R.layout.activity_manage_usb_devices;
    public static final int advancedPrefLayout = R.layout.advanced_pref_layout;
    /**
     * Four app switcher layouts: landscape and portrait, each in a general and a phone form.
     * Because they are distinct resources, the caller picks one by orientation and device kind in
     * code.
     */
    public static final int appSwitcherLayoutLandscape = R.layout.app_switcher_layout_landscape;
    public static final int appSwitcherLayoutPhoneLandscape = R.layout.app_switcher_layout_phone_landscape;
    public static final int appSwitcherLayoutPhonePortrait = R.layout.app_switcher_layout_phone_portrait;
    public static final int appSwitcherLayoutPortrait = R.layout.app_switcher_layout_portrait;
    /**
     * The phone and tablet forms are separate layouts with their own names, not qualifier variants
     * under one name.
     */
    public static final int calraNiaPhone = R.layout.calra_nia_phone;
    public static final int calraNiaTablet = R.layout.calra_nia_tablet;
    /**
     * extendedScreen is an R.id view id, not a layout. It works with findViewById; passing it to a
     * layout inflater fails, since no layout has that id.
     */
    public static final int extendedScreen = R.id.extendedScreen;
    /**
     * Gesture layouts come in six forms: phone, tablet and toolbar, each with and without
     * multitouch.
     */
    public static final int gesturePhone = R.layout.gesture_phone;
    public static final int gesturePhoneMultitouch = R.layout.gesture_phone_multitouch;
    public static final int gestureTablet = R.layout.gesture_tablet;
    public static final int gestureTabletMultitouch = R.layout.gesture_tablet_multitouch;
    public static final int gestureToolbar = R.layout.gesture_toolbar;
    public static final int gestureToolbarMultitouch = R.layout.gesture_toolbar_multitouch;
    public static final int helpToolBottomSheet = R.layout.help_tool_bottom_sheet;
    public static final int item_recommendation = R.layout.item_recommendation;
    public static final int magnifierOverlay = R.layout.magnifier_overlay;
    public static final int mediaPlayerLayout = R.layout.media_player_layout;
    public static final int metricRow = R.layout.metric_row;
    public static final int phoneLandscapeItem = R.layout.phone_landscape_item;
    public static final int phonePortraitItem = R.layout.phone_portrait_item;
    public static final int receiverView = R.layout.receiver_view;
    public static final int resizingDialog = R.layout.resizing_dialog;
    public static final int secondScreen = R.layout.second_screen;
    /**
     * secondScreenLayout is also an R.id view id rather than a layout, unlike the secondScreen
     * entry above it.
     */
    public static final int secondScreenLayout = R.id.secondScreenLayout;
    public static final int session_toolbar_item = R.layout.session_toolbar_item;
    public static final int snackbarCustomLayout = R.layout.snackbar_custom_layout;
    public static final int submenu = R.layout.submenu;
    public static final int submenuItem = R.layout.submenu_item;
    public static final int tabletLandscapeItem = R.layout.tablet_landscape_item;
    public static final int tabletPortraitItem = R.layout.tablet_portrait_item;
    public static final int toolbar = R.layout.toolbar;
    public static final int toolbar_vertical = R.layout.toolbar_vertical;
    /**
     * Deleting or renaming any of these layout files in res breaks compilation on its line,
     * because the generated R field disappears.
     */
    public static final int usbDeviceItemLayout = R.layout.usb_device_item_layout;
}
