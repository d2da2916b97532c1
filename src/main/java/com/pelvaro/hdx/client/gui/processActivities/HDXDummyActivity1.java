package com.pelvaro.hdx.client.gui.processActivities;

import app.launcher.LaunchActivity;

/**
 * Extended {@link LaunchActivity}.
 */
public class HDXDummyActivity1 extends LaunchActivity {
}
