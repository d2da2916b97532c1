package com.pelvaro.client.gui.processActivities;

import app.launcher.LaunchActivity;

/**
 * Adds nothing to LaunchActivity; only the class name differs.
 */
public class HDXDummyActivity2 extends LaunchActivity {

}
