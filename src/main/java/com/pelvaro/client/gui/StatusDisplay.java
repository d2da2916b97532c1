package com.pelvaro.client.gui;

/**
 * Interface to display SSL and ZL status.
 */
public interface StatusDisplay
{
	/**
	 * Method to be invoked when SSL setting or connectivity has changed to update the status display appropriately.
	 * @param isSSLEnabled - true if SSL is enabled.
	 */
	void notifySSL(boolean isSSLEnabled);

	/**
	 * Method to be invoked when Zero Latency setting or connectivity has changed to update the status display appropriately.
	 * @param isZLEnabled - true if Zero Latency is enabled.
	 */
	void notifyZL(boolean isZLEnabled);
}
