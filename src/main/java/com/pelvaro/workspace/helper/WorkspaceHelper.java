/*
 * Singleton with a private constructor whose only method returns the module list from
 * HelperModules.INSTANCE.
 */
package com.pelvaro.workspace.helper;

import java.util.List;

import org.koin.core.module.Module;

public final class WorkspaceHelper {

    public static final WorkspaceHelper INSTANCE = new WorkspaceHelper();

    private WorkspaceHelper() {
    }

    public final List<Module> getHelperList() {
        return HelperModules.INSTANCE.getModules();
    }

}
