package com.pelvaro.hdx.client.gui.processActivities;

import app.launcher.LaunchActivity;

/**
 * Extended {@link LaunchActivity}.
 */
public class HDXDummyActivity2 extends LaunchActivity {
}
