/*
 * Supplies the client's user-interface module: fixed module parameters, the client directory taken
 * from the user directory URL, and sound always reported as enabled.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.ClientUtil;

import java.net.URL;

public class UIModule extends UserInterface {
    private static final int MODULE_VERSIONH_CLIENT_INFO = 7;
    private static final ModuleParameters UI_MODULE_PARAMETERS = new ModuleParameters("User Interface", 0, 1, 7, null, null, null, 0, 1);

    public UIModule() {
        super(UI_MODULE_PARAMETERS);
    }

    @Override
    public String getClientDirectory() {
        // Returns only the path part of the URL. When ClientUtil has no user directory URL, it
        // returns null.
        URL userDirUrl = ClientUtil.getUserDirUrl();
        return userDirUrl != null ? userDirUrl.getFile() : null;
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }
}
