package com.pelvaro.client.module.vd;

import com.pelvaro.hdx.client.session.AppLaunchInfo;

/**
 * A module that can start an application in the session; the stack asks its launchers in
 * descending priority until one accepts.
 */
public interface AppLauncher
{
    boolean launchApp(String appPathOrProgram, String commandLineArgs, AppLaunchInfo callback, boolean isSharedSession);

    int getAppLauncherPriority();
}
