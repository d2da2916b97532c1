/*
 * Integer colour ids: three literal values and one read from the generated R class.
 */
package citrix.auth.api;

import com.pelvaro.Receiver.R;

public abstract class ColorIds {
    public static int colorId01 = 2131100201;
    public static int colorId02 = 2131100204;
    public static int colorId03 = 2131101097;
    public static int customTabToolbar = R.color.customTabToolbar;
}
