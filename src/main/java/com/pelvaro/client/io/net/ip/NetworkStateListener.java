/*
 * Closes the shared TCPSocketFactory socket when the device leaves a mobile network it had been
 * connected on. The static was3G flag remembers that connection across broadcasts and receiver
 * instances.
 */
package com.pelvaro.client.io.net.ip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class NetworkStateListener extends BroadcastReceiver {

	private static boolean was3G = false;
	private static final String MobileNetwork = "mobile";

	@Override
	
	public void onReceive(Context context,  Intent intent) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		Runnable r = new Runnable() {
			public void run() {
				NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();

				// No network, or not on the mobile network
				if (activeNet == null
						|| MobileNetwork.equalsIgnoreCase(activeNet
								.getTypeName()) == false) {
					if (was3G) {

						// Closes only a socket marked alive; the flag is cleared only if close
						// returns normally.
						if (TCPSocketFactory.isSocketAlive && TCPSocketFactory.tcpSocket != null) {
							try {
								TCPSocketFactory.tcpSocket.close();
								TCPSocketFactory.isSocketAlive = false;

							} catch (IOException e) {				
								e.printStackTrace();
							} catch(Exception e) {

								e.printStackTrace();
							}
						}

						// Cleared even when nothing was closed, so one departure triggers at most
						// one close.
						was3G = false;

					}
				}

				// On Mobile Network
				else {
					if (MobileNetwork.equalsIgnoreCase(activeNet.getTypeName())
							&& activeNet.isConnected())
						was3G = true;
				}
			}
		};
		// The network query and socket close run on a new thread per broadcast.
		new Thread(r).start();
	}

}
