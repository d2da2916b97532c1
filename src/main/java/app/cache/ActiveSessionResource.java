/*
 * Holds one resource key, null until set; every read of the key also writes a warning log entry
 * naming it.
 */
package app.cache;

import com.pelvaro.client.Receiver.util.AppLogger;

public  class ActiveSessionResource {

	private String resourceKey = null;

	public String getResourceKey() {
		AppLogger.warn("SFActiveSessionResDoc", "Reconnecting Session for the resource : " + resourceKey);
		return resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		this.resourceKey = resourceKey;
	}
}
