/*
 * View id constants: twenty-eight fixed integers (viewIdUpper, viewIdUpperB and viewIdA to
 * viewIdZ), followed by ids copied from R.id by view name. As public non-final statics, their
 * values are read at run time and can be reassigned by any code.
 */
package app.resources4;

import com.pelvaro.Receiver.R;

/**
 * Declared abstract so the class cannot be instantiated directly; it serves as a holder of static
 * fields.
 */
public abstract class ViewIds
{
    /**
     * viewIdUpper and viewIdUpperB exceed every lettered value below; viewIdUpper is just two
     * above viewIdZ.
     */
    public static int viewIdUpper = 2131363191;
    public static int viewIdUpperB = 2131363224;
    /**
     * Lettered values rise from A to Z and, being fixed integers, do not follow a rebuilt resource
     * table. Several neighbours are consecutive, for example viewIdC, viewIdD and viewIdE at
     * 2131362298 to 2131362300.
     */
    public static int viewIdA = 2131361962;
    public static int viewIdB = 2131362228;
    public static int viewIdC = 2131362298;
    public static int viewIdD = 2131362299;
    public static int viewIdE = 2131362300;
    public static int viewIdF = 2131362314;
    public static int viewIdG = 2131362315;
    public static int viewIdH = 2131362316;
    public static int viewIdI = 2131362325;
    public static int viewIdJ = 2131362393;
    public static int viewIdK = 2131362420;
    public static int viewIdL = 2131362421;
    public static int viewIdM = 2131362774;
    public static int viewIdN = 2131362849;
    public static int viewIdO = 2131362854;
    public static int viewIdP = 2131362868;
    public static int viewIdQ = 2131362879;
    public static int viewIdR = 2131362895;
    public static int viewIdS = 2131362933;
    public static int viewIdT = 2131362938;
    public static int viewIdU = 2131362950;
    public static int viewIdV = 2131362969;
    public static int viewIdW = 2131362970;
    public static int viewIdX = 2131362971;
    public static int viewIdY = 2131363055;
    public static int viewIdZ = 2131363189;
    /**
     * Each field below copies R.id of the same name, in case-insensitive alphabetical order;
     * removing or renaming that id in the resources breaks compilation here.
     */
    public static int autoLaunchSpinner = R.id.autoLaunchSpinner;
    public static int barcodeView = R.id.barcodeView;
    public static int enterDecrease = R.id.enterDecrease;
    public static int enterIncrease = R.id.enterIncrease;
    public static int enterSeekBar = R.id.enterSeekBar;
    public static int exitDecrease = R.id.exitDecrease;
    public static int exitIncrease = R.id.exitIncrease;
    public static int exitSeekBar = R.id.exitSeekBar;
    public static int fabRoot = R.id.fabRoot;
    public static int favoriteMark = R.id.favoriteMark;
    public static int handFreeSwitch = R.id.handFreeSwitch;
    public static int hubIcon = R.id.hubIcon;
    public static int hubName = R.id.hubName;
    public static int hubRssi = R.id.hubRssi;
    public static int hubsList = R.id.hubsList;
    public static int restoreDefaults = R.id.restoreDefaults;
    public static int rootLayout = R.id.rootLayout;
    public static int rssiSeekBars = R.id.rssiSeekBars;
    public static int scanFab = R.id.scanFab;
    public static int scanHubsButton = R.id.scanHubsButton;
    public static int settingsButton = R.id.settingsButton;
    public static int snackbarAction = R.id.snackbarAction;
    public static int snackbarClose = R.id.snackbarClose;
    public static int snackbarMessage = R.id.snackbarMessage;
    public static int stopScanButton = R.id.stopScanButton;
    public static int storeButton = R.id.storeButton;
    public static int storeLabel = R.id.storeLabel;
    public static int storeList = R.id.storeList;
    public static int thumbLabelText = R.id.thumbLabelText;
}
