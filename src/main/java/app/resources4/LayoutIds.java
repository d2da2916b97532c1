/*
 * Layout resource ids: eight fixed integers named A through H, then ids read from the generated R
 * class by layout name.
 */
package app.resources4;

import com.pelvaro.Receiver.R;

public abstract class LayoutIds
{
    /**
     * The fixed values rise with the letter, A lowest to H highest. Unlike the R fields, they are
     * not regenerated when resources change.
     */
    public static int layoutIdA = 2131558452;
    public static int layoutIdB = 2131558466;
    public static int layoutIdC = 2131558542;
    public static int layoutIdD = 2131558556;
    public static int layoutIdE = 2131558698;
    public static int layoutIdF = 2131558700;
    public static int layoutIdG = 2131558704;
    public static int layoutIdH = 2131558711;
    public static int beaconPreferenceDialog = R.layout.beacon_preference_dialog;
    public static int customSnackbar = R.layout.custom_snackbar;
    public static int fabLayout = R.layout.fab_layout;
    public static int hubListItem = R.layout.hub_list_item;
    public static int rssiSeekBars = R.layout.rssi_seek_bars;
    public static int scannerActivity = R.layout.scanner_activity;
    public static int storeSelectDialog = R.layout.store_select_dialog;
    public static int thumbLabel = R.layout.thumb_label;
}
