/*
 * Integer string ids: three literal values plus amBuild and amVersion, read from the R class.
 */
package citrix.auth.api;

import com.pelvaro.Receiver.R;

public abstract class TextIds {
    public static int textId01 = 2132017156;
    public static int textId02 = 2132017173;
    public static int textId03 = 2132017184;
    public static int amBuild = R.string.amBuild;
    public static int amVersion = R.string.amVersion;
}
