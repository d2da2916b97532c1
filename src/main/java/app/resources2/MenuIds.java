package app.resources2;

import com.pelvaro.Receiver.R;

/**
 * Menus that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class MenuIds {
    private MenuIds() {
    }

    public static final int storeMenu = R.menu.store_menu;
    public static final int webViewMenu = R.menu.web_view_menu;
}
