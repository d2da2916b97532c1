/*
 * Builds Google Analytics hit parameter bundles for event, timing and screenview hits and hands
 * them to AnalyticsService's queue. A single instance is made through createInstance, which passes
 * the tracking ID to AnalyticsService.setClientId; getInstance throws until that has happened.
 * Each public save method routes to a private builder that fills the "t" hit type and
 * type-specific keys, may add custom dimensions, then enqueues through sendHit. lastSendTime is
 * instance state shared by every dimension-adding path. After shutdown, the next createInstance
 * call builds a fresh instance.
 */
package com.pelvaro.sdk.analytics.service;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelvaro.sdk.analytics.core.DeviceInfo;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsCustomDimension;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleAnalyticsClient extends GoogleAnalyticsAPI {
	private static Logger log = Logger.getLogger("AnalyticsSDK");

	/**
	 * Set only when the constructor succeeds; if it throws, the previous value stays, so
	 * createInstance can return null or an old shut-down instance.
	 */
	private static GoogleAnalyticsClient instance = null;

	private Context context;

	/**
	 * Milliseconds on the SystemClock.elapsedRealtime clock. Starting at 0 means the first
	 * non-sending call adds dimension 10 only if the device has been up more than 7 days.
	 */
	private long lastSendTime = 0;

	/**
	 * Adds the client ID as custom dimension 10 when data is sent now or when 7 days have passed
	 * since it was last added, then adds the given custom dimension.
	 * @param clientIdDimention custom dimension to add
	 * @param clientIdValue value of the custom dimension
	 * @param shouldSendData whether the data is sent at the current call
	 * @param data hit parameters
	 */
	private void addCustomDimension(GoogleAnalyticsCustomDimension clientIdDimention, String clientIdValue,
									boolean shouldSendData, Bundle data) {
		boolean shouldCreateClientId = false;

		// Example: with lastSendTime at 1,000, a non-sending call adds the client ID only once
		// elapsedRealtime exceeds 604,801,000, since 7 days is 604,800,000 ms.
		if (!shouldSendData) {
			// it is now - lastSendTime greater than 7 days
			shouldCreateClientId = SystemClock.elapsedRealtime() - lastSendTime > TimeUnit.DAYS.toMillis(7);
		}

		if (shouldSendData || shouldCreateClientId) {
			lastSendTime = SystemClock.elapsedRealtime();
			// Written before the caller's dimension, so a caller dimension whose index is "10"
			// overwrites the client ID under the same "cd10" key.
			putCustomDimension(data, "10", AnalyticsService.getClientId());
		}

		putCustomDimension(data, clientIdDimention.getIndex(), clientIdValue);
	}

	@Override
	public void saveEventHitWithCustomDimension(String category, String action, int value, String screenName, GoogleAnalyticsCustomDimension clientIdDimention, String clientIdValue, boolean shouldSendData) {
		log.enter("saveEventHitWithCustomDimension", category, action, value, screenName);

		sendEventHit(category, action, value, screenName, new Bundle(), clientIdDimention, clientIdValue, shouldSendData);

		log.exit("saveEventHitWithCustomDimension");
	}

	@Override
	public void saveTimingHit(String eventCategory, String eventName, long timeValue, String eventLabel) {
		log.enter("saveTimingHit", eventCategory, eventName, timeValue, eventLabel, "...");

		// call to send data without clientId
		sendTimingHit(eventCategory, eventName, timeValue, eventLabel, null, null, false);

		log.exit("saveTimingHit");
	}

	private void putCustomDimension(Bundle data, String customDimensionIndex, String value) {
		// Keys take the form "cd" plus the index, for example "cd3". A null value is stored as the
		// text "null" rather than being skipped.
		data.putString("cd" + customDimensionIndex, String.valueOf(value));
	}

	@Override
	public void saveEventHitWithCustomDimension(String category, String action, int value, String screenName, Map params, boolean shouldSendData) {
		sendEventHitWithMap(category, action, value, screenName, new Bundle(), params, shouldSendData);
	}

	@Override
	public void saveTimingHit(String eventCategory, String eventName, long timeValue, String eventLabel, boolean shouldSendData) {
		sendTimingHit(eventCategory, eventName, timeValue, eventLabel, null, null, shouldSendData);
	}

	private void sendEventHit(String category, String action, int value, String screenName, Bundle data,
							  GoogleAnalyticsCustomDimension clientIdDimention, String clientIdValue, boolean shouldSendData) {
		data.putString("t", "event");
		data.putString("ec", category);
		data.putString("ea", action);
		// The int value is stored as text, for example 5 becomes "5".
		data.putString("ev", String.valueOf(value));

		if (clientIdDimention != null) {
			addCustomDimension(clientIdDimention, clientIdValue, shouldSendData, data);
		}
		if (screenName != null) {
			// The screen name is sent as the event label, and the key is left out when it is null.
			data.putString("el", screenName);
		}
		sendHit(data);
	}

	private void sendEventHitWithMap(String category, String action, int value,
									 String screenName, Bundle data, Map params, boolean shouldSendData) {
		data.putString("t", "event");
		data.putString("ec", category);
		data.putString("ea", action);
		data.putString("ev", String.valueOf(value));

		// The raw map must have GoogleAnalyticsCustomDimension keys and String values, or the
		// casts throw ClassCastException; a null map throws NullPointerException. Entries whose
		// key is null are ignored.
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			GoogleAnalyticsCustomDimension clientIdDimention = (GoogleAnalyticsCustomDimension)pair.getKey();
			String clientIdValue = (String)pair.getValue();
			if (clientIdDimention != null) {
				// Each entry can refresh lastSendTime. When nothing is sent now, only the first
				// entry can pass the 7-day check, yet cd10 stays in the shared bundle for the
				// rest.
				addCustomDimension(clientIdDimention, clientIdValue, shouldSendData, data);
			}
		}

		if (screenName != null) {
			data.putString("el", screenName);
		}
		// Event hits are always enqueued; shouldSendData only decides whether dimension 10 is
		// added.
		sendHit(data);
	}

	private void sendHit(Bundle data) {
		AnalyticsService.enqueueHit(data);
	}

	private void sendScreenView(String screenName) {
		Bundle data = new Bundle();
		data.putString("t", "screenview");
		// The screen name goes under the bare key "cd", with no index attached.
		data.putString("cd", screenName);
		sendHit(data);
	}

	/**
	 * Builds a timing hit and sends it when shouldSendData is set.
	 *
	 * @param eventCategory category of the timing event
	 * @param eventName	 name of progress event
	 * @param timeValue	 event time value
	 * @param eventLabel	event label
	 * @param clientIdDimention client ID dimension
	 * @param clientIdValue client ID value
	 * @param shouldSendData get data sent at current call
	 */
	private void sendTimingHit(String eventCategory, String eventName, long timeValue, String eventLabel,
							   GoogleAnalyticsCustomDimension clientIdDimention, String clientIdValue, boolean shouldSendData) {
		Bundle data = new Bundle();
		data.putString("t", "timing");
		data.putString("utc", eventCategory);
		data.putString("utv", eventName);
		data.putString("utt", String.valueOf(timeValue));

		if (clientIdDimention != null) {
			addCustomDimension(clientIdDimention, clientIdValue, shouldSendData, data);
		}

		if(eventLabel != null) {
			data.putString("utl", eventLabel);
		}

		// Timing hits are enqueued only when shouldSendData is true; otherwise the built bundle is
		// dropped.
		if (shouldSendData) {
			sendHit(data);
		}
	}

	/**
	 * This method returns the application context used to create an instance of Analytics SDK
	 *
	 * @return Context
	 */
	Context getContext() {
		return context;
	}

	/**
	 * Synchronized, so concurrent callers share one instance. When a live instance exists, the
	 * given context and trackingId are ignored.
	 */
	public static synchronized GoogleAnalyticsClient createInstance(Context context, String trackingId) {
		if (instance == null || instance.isShutdown) {
			log.enter("initialize", trackingId);
			try {
				instance = new GoogleAnalyticsClient(context, trackingId);
			} catch (GoogleAnalyticsException e) {
				log.error("Failed to get instance: " + e.getLocalizedMessage());
			}
			log.exit("initialize", instance);
		}

		return instance;
	}

	/**
	 * A null context throws before any shared state changes. Otherwise DeviceInfo is enabled and
	 * the tracking ID is handed to AnalyticsService.setClientId.
	 */
	private GoogleAnalyticsClient(Context context, String trackingId) throws GoogleAnalyticsException {
		if (context == null) {
			log.error("Application context is null, cannot initialize Google Analytics API");
			throw new GoogleAnalyticsException("Failed to initialize analytics module.");
		}

		DeviceInfo.setEnabled(true);
		AnalyticsService.setClientId(context, trackingId);
		this.context = context;
	}

	/**
	 * Checks only for null, so after shutdown it still returns the shut-down instance until
	 * createInstance replaces it.
	 */
	public static synchronized GoogleAnalyticsClient getInstance() throws GoogleAnalyticsException {
		if (instance == null) {
			log.error("Instance was never initialized, use initialize(Context context) or getInstance(Context context) methods instead.");
			throw new GoogleAnalyticsException("Cannot obtain Analytics was never initialized");
		}
		return instance;
	}

	@Override
	public String getGA4ClientId() {
		return AnalyticsService.getClientId();
	}

	@Override
	public String logThirdPartyFramework() {
		// Returns the value stored by tagThirdPartyFramework through DeviceInfo.setSessionId.
		return DeviceInfo.getSessionId();
	}

	@Override
	public void saveEventHit(String category, String action, int value,
							 String screenName) {
		log.enter("saveEventHit", category, action, value, screenName);

		// No dimension is passed, so the false flag has no effect and the event is enqueued.
		sendEventHit(category, action, value, screenName, new Bundle(), null, null, false);
		
		log.exit("saveEventHit");
	}

	@Override
	public void saveScreenViewHit(String screenName) {
		log.enter("saveScreenViewHit", screenName);

		sendScreenView(screenName);

		log.exit("saveScreenViewHit");
	}

	@Override
	public void saveTimingHitWithCustomDimension(String eventCategory, String eventName, long timeValue,
												 String eventLabel, GoogleAnalyticsCustomDimension clientIdDimention,
												 String clientIdValue, boolean shouldSendData) {
		log.enter("saveTimingHitWithCustomDimension", eventCategory, eventName, timeValue, eventLabel);
		sendTimingHit(eventCategory, eventName, timeValue, eventLabel, clientIdDimention, clientIdValue, shouldSendData);
		log.exit("saveTimingHitWithCustomDimension");
	}

	@Override
	public void setGA4ClientId(String trackingId) {
		// Null input and a value equal to the current client ID are ignored, so setClientId runs
		// only for a real change.
		if(trackingId == null || trackingId.equals(AnalyticsService.getClientId()))
			return;

		AnalyticsService.setClientId(context, trackingId);
	}

	@Override
	public void shutdown() {
		// Disables DeviceInfo and stops the AnalyticsService worker, then sets the inherited
		// isShutdown flag that createInstance checks.
		DeviceInfo.setEnabled(false);
		AnalyticsService.stopWorker();
		this.isShutdown = true;
	}

	@Override
	public void tagThirdPartyFramework(String framework) {
		// The match is exact and case-sensitive. Any other value, null included, is stored as
		// "Unsupported Framework".
		if ("Cordova".equals(framework) || "Xamarin".equals(framework)) {
			DeviceInfo.setSessionId(framework);
			return;
		}

		DeviceInfo.setSessionId("Unsupported Framework");
	}
}
