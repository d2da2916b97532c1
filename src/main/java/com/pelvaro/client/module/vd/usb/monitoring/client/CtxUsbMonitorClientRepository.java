/*
 * Keeps a process-wide, per-session registry of USB monitor clients and of listeners waiting for
 * USB redirection to become enabled. A listener is notified when its session's client is added, or
 * immediately on subscribing if the client is already present. The synchronized methods share the
 * class lock, so adding a client and subscribing cannot interleave and miss a notification.
 */
package com.pelvaro.client.module.vd.usb.monitoring.client;

import com.pelvaro.client.module.vd.usb.monitoring.client.events.CtxUsbFeatureEnabler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CtxUsbMonitorClientRepository {
	private static ConcurrentHashMap<String, CtxUsbMonitorClient> clientMonitorMap =
			new ConcurrentHashMap<String, CtxUsbMonitorClient>();
	private static ConcurrentHashMap<String, List<CtxUsbFeatureEnabler>> enablerListenerMap =
			new ConcurrentHashMap<String, List<CtxUsbFeatureEnabler>>();

	/**
	 * Listeners stay registered after being notified, so adding a client again for the same
	 * session notifies them all again.
	 */
	public synchronized static void addToClientRepository(String sessionId, CtxUsbMonitorClient monitorClient) {
		clientMonitorMap.put(sessionId, monitorClient);

		List<CtxUsbFeatureEnabler> enablerListeners = enablerListenerMap.get(sessionId);
		if (enablerListeners != null) {
			enablerListeners.forEach(CtxUsbFeatureEnabler::onUsbRedirectionFeatureEnabled);
		}
	}

	public static CtxUsbMonitorClient getUsbMonitorClientForSession(String sessionId) {
		return clientMonitorMap.get(sessionId);
	}

	public synchronized static void purgeUsbEnablersFor(String sessionId) {
		// Synchronized on the class so that it is atomic with itself and with
		// subscribeToUsbEnabledEventFor if same session id is passed to both.
		enablerListenerMap.remove(sessionId);
	}

	/**
	 * Not synchronized and does not purge listeners, so subscribers for this session remain until
	 * purgeUsbEnablersFor is called.
	 */
	public static void removeFromClientRepository(String sessionId) {
		clientMonitorMap.remove(sessionId); 
	}

	/**
	 * The same listener subscribed twice is stored twice and notified twice on each client add.
	 */
	public synchronized static void subscribeToUsbEnabledEventFor(String sessionId, CtxUsbFeatureEnabler usbFeatureEnabler) {
		List<CtxUsbFeatureEnabler> enablerListeners = enablerListenerMap.get(sessionId);
		if (enablerListeners == null) {
			enablerListeners = new ArrayList<CtxUsbFeatureEnabler>();
			enablerListeners.add(usbFeatureEnabler);
			enablerListenerMap.put(sessionId, enablerListeners);
		} else {
			enablerListeners.add(usbFeatureEnabler);
		}

		// Runs inside the class lock, so a concurrent addToClientRepository cannot notify this
		// listener a second time for the same add.
		if (clientMonitorMap.get(sessionId) != null) {
			usbFeatureEnabler.onUsbRedirectionFeatureEnabled();
		}
	}
}
