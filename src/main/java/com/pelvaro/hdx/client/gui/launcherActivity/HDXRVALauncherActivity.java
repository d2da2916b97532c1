/*
 * Launches exactly like HDXEngineLauncherActivity, under another class name.
 */
package com.pelvaro.hdx.client.gui.launcherActivity;

public class HDXRVALauncherActivity extends HDXEngineLauncherActivity {
}
