package com.pelvaro.client.gui.processActivities;

/**
 * Adds nothing to ProcessActivity; only the class name differs.
 */
public class HDXDummyActivity1 extends ProcessActivity {

}
