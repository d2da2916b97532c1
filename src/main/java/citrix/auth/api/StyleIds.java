/*
 * Integer style ids: two literal values and one from the R class.
 */
package citrix.auth.api;

import com.pelvaro.Receiver.R;

public abstract class StyleIds {
    public static int styleId01 = 2132082711;
    public static int styleId02 = 2132083316;
    public static int progressDialogTheme = R.style.progressDialogTheme;
}
