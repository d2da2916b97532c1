package com.pelvaro.hdx.client;

/**
 * The launch checks that the ICA file handler asks before it picks a launcher activity.
 */
public final class CommandFormatter {
    private CommandFormatter() {
    }

    /**
     * The engine launcher hands the ICA file to SessionManager in the app itself, which every build here carries.
     */
    public static boolean isEngineLauncherSupported() {
        return true;
    }
}
