package resource;

import com.pelvaro.Receiver.R;

/**
 * Resources that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final int logSettingsSaveAction = R.string.logSettingsSaveAction;
    public static final int logSettingsSaveText = R.string.logSettingsSaveText;
    public static final int logSettingsSaveTitle = R.string.logSettingsSaveTitle;
    public static final int logSettingsTitle = R.string.logSettingsTitle;
    public static final int logTargetConsole = R.string.logTargetConsole;
    public static final int logTargetFile = R.string.logTargetFile;
    public static final int logTargetNone = R.string.logTargetNone;
}
