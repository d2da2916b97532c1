/*
 * Integer view ids: eighteen literal values, then nine automation ids and two webview ids read
 * from the R class.
 */
package citrix.auth.api;

import com.pelvaro.Receiver.R;

public abstract class ViewIds {
    /**
     * Like the other id holders, these fields are mutable statics, not constants; reassigning one
     * changes it for every class that reads it afterwards.
     */
    public static int viewId01 = 2131361793;
    public static int viewId02 = 2131361794;
    public static int viewId03 = 2131361795;
    public static int viewId04 = 2131361796;
    public static int viewId05 = 2131361797;
    public static int viewId06 = 2131361798;
    public static int viewId07 = 2131361799;
    public static int viewId08 = 2131361800;
    public static int viewId09 = 2131361801;
    public static int viewId10 = 2131361802;
    public static int viewId11 = 2131361803;
    public static int viewId12 = 2131361804;
    public static int viewId13 = 2131361807;
    public static int viewId14 = 2131361808;
    public static int viewId15 = 2131361953;
    public static int viewId16 = 2131362054;
    public static int viewId17 = 2131362055;
    public static int viewId18 = 2131363112;
    /**
     * Unlike the literal ids above, these take whatever values the generated R class holds, so
     * they follow changes to the resources.
     */
    public static int automationDomain = R.id.automationDomain;
    public static int automationNewPassword = R.id.automationNewPassword;
    public static int automationNone = R.id.automationNone;
    public static int automationPasscode = R.id.automationPasscode;
    public static int automationPassword = R.id.automationPassword;
    public static int automationRealm = R.id.automationRealm;
    public static int automationTextCredential = R.id.automationTextCredential;
    public static int automationUnknown = R.id.automationUnknown;
    public static int automationUsername = R.id.automationUsername;
    /**
     * The two webview ids, also taken from R.
     */
    public static int webview_button = R.id.webview_button;
    public static int webview_view = R.id.webview_view;
}
