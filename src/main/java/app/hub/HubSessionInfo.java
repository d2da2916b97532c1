/*
 * Mutable holder pairing a launched flag with a hub name.
 */
package app.hub;

public class HubSessionInfo {

	public boolean launched;
	public String hubName;

	public HubSessionInfo(boolean launched, String hubName) {
		this.launched = launched;
		this.hubName = hubName;
	}
}
