package com.pelvaro.client.module.vd.twi.twiWindowManager;

/**
 * One window group of the host, keyed by its group id in TwiGroupManager.
 */
public class TwiGroupInfo {
}
