/*
 * Mutable holder pairing a connected flag with a message.
 */
package app.hub;

public class HubSessionStatus {

	public boolean connected;
	public String message;

	public HubSessionStatus(boolean connected, String message) {
		this.connected = connected;
		this.message = message;
	}
}
