package com.pelvaro.workspace.helper;

import java.util.List;

public final class WorkspaceHelper {

    public static final WorkspaceHelper INSTANCE = new WorkspaceHelper();

    private WorkspaceHelper() {
    }

    public final List getHelperList() {
        return HelperModules.getModules();
    }

}
