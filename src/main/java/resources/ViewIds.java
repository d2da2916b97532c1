/*
 * View and menu-item ids from the generated R class, collected as named constants so callers refer
 * to them here rather than to R directly. Each field only copies an id; it holds no view and no
 * state, and the class is never instantiated.
 */
package resources;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ViewIds {
    /**
     * The private constructor keeps the holder from being instantiated; only the static fields are
     * meant to be used.
     */
    private ViewIds() {
    }

    public static final int frameLayout = R.id.frameLayout;
    public static final int hubCancelButton = R.id.hubCancelButton;
    public static final int hubSettingsButton = R.id.hubSettingsButton;
    public static final int launchingMessage = R.id.launchingMessage;
    public static final int launchingOkButton = R.id.launchingOkButton;
    /**
     * The menu-prefixed ids and the button ids are plain int ids, looked up the same way as the
     * view ids around them.
     */
    public static final int menuBack = R.id.menuBack;
    public static final int menuHome = R.id.menuHome;
    public static final int menuLogoff = R.id.menuLogoff;
    public static final int menuSettings = R.id.menuSettings;
    public static final int negativeButton = R.id.negativeButton;
    public static final int positiveButton = R.id.positiveButton;
    public static final int shareFileCancelButton = R.id.shareFileCancelButton;
    public static final int shareFileOpenButton = R.id.shareFileOpenButton;
    public static final int snackbarAnchor = R.id.snackbarAnchor;
    public static final int storeWebView = R.id.storeWebView;
    public static final int toolbar = R.id.toolbar;
    public static final int webContainer = R.id.webContainer;
}
