/*
 * Contract for connecting to a hub screen, sending it H.264 frame data and mouse positions, and
 * receiving its connection and input events through listeners. The nested Factory returns the
 * instances that HubScreen provides.
 */
package com.pelvaro.client.hdxcast;

import android.app.Activity;

public interface IHubScreen {

	public interface ConnectListener {
		void onConnected(int width, int height);
		void onConnectFailed(String reason);
		void onDisconnected(boolean expected);
	}

	public interface HidListener {
		void onMouseEvent(int x, int y, int buttons, int wheel, int timestamp);
		void onKeyEvent(short unicode, int flags, int keyCode);
	}

	public boolean isConnected();

	public void setHIDListener(final HidListener hidListener);

	public void connectHub(final ConnectListener connectListener,
                           final HidListener hidListener, final Activity activity,
                           final int channelBufSize);

	public void stopCasting(final boolean notifyStop);

	public int getDisplayWidth();

	public int getDisplayHeight();

	public void mousePositionToHub(final int x, final int y, final int buttons);

	public boolean h264ToHub(
			final int ulPts, final int ulDts, final int ulFlags, final int iSlice,
			final byte[] frame, final int iFrameSize);

	public void endOfFrame();

	/**
	 * Each method passes straight through to a HubScreen static; one overload takes an IP address,
	 * and hubConnected checks the connection without fetching an instance.
	 */
	public class Factory {
		public static IHubScreen getInstance() {
			return HubScreen.getInstance();
		}

		public static IHubScreen getInstance(final String ipAddress) {
			return HubScreen.getInstance(ipAddress);
		}

		public static boolean hubConnected() {
			return HubScreen.hubScreenConnected();
		}
	}

}
