/*
 * Gives toolbar and pointer code string ids; disconnect, help, keyboard, magnifier and pointer
 * equal the matching resources.StringIds fields.
 */
package res;

/**
 * Texts of the session screen's toolbar and pointer, bound to the values that aapt generates from src/main/res.
 */
public final class Strings {
    /**
     * Private: the class holds only constants.
     */
    private Strings() {
    }

    /**
     * These six take short names unlike their resources; from pointer_disabled on, the fields keep
     * the resource names.
     */
    public static final int disconnect = R.string.citrix_toolbar_disconnect;
    public static final int fullscreen = R.string.tooltipFullscreen;
    public static final int help = R.string.citrix_toolbar_help;
    public static final int keyboard = R.string.citrix_toolbar_keyboard;
    public static final int magnifier = R.string.citrix_toolbar_magnifier;
    public static final int pointer = R.string.citrix_toolbar_pointer;
    public static final int pointer_disabled = R.string.pointer_disabled;
    public static final int pointer_enabled = R.string.pointer_enabled;
    /**
     * Ids only: resolve each through a Context or Resources getString before showing it.
     */
    public static final int token_app_is_locked = R.string.token_app_is_locked;
    public static final int token_app_is_not_mdx_managed = R.string.token_app_is_not_mdx_managed;
    public static final int token_no_network_connection = R.string.token_no_network_connection;
    public static final int token_not_latest_mode = R.string.token_not_latest_mode;
    public static final int token_tunnel_already_running = R.string.token_tunnel_already_running;
}
