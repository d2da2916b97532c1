/*
 * Holds one service entry from a discovery document: id, name, discovery URL, type, gateways,
 * beacons and a string property map, and reads typed settings from that map. getStore builds a
 * StoreFrontStore for STORE-type services and copies property-derived flags onto it. While doing
 * so it also writes shared preferences (customer id, token persistence, inactivity timeout) and
 * reports the jailbreak setting. Property getters fall back to null, false or a default when the
 * map or key is absent. setServiceType must run before getStore, because switching on a null enum
 * throws NullPointerException.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.factory.ComponentFactory;
import flags.FeatureFlags;

public class AnnotatedService {

	/**
	 * Created from ComponentFactory on the first buildStore and reused after that.
	 */
	private PreferencesStore preferences = null;

	private enum ServiceType {
		STORE, VPN, UNKNOWN;

		/**
		 * Matching ignores case, and unrecognized text maps to UNKNOWN; a null argument throws.
		 */
		public static ServiceType fromString(String p) {
			ServiceType i = ServiceType.STORE;
			if (p.equalsIgnoreCase(i.name())) {
				return i;
			}
			i = ServiceType.VPN;
			if (p.equalsIgnoreCase(i.name())) {
				return i;
			}
			return ServiceType.UNKNOWN;
		}
	}

	private String id = null;
	private String name = null;
	private URL discoveryUrl = null;
	private ServiceType serviceType = null;
	/**
	 * Created by putProperty as an ArrayMap; null means no property was ever set.
	 */
	private Map properties = null;
	private ArrayList gateways = null;
	private ArrayList beacons = null;

	/**
	 * The store id is p_autoStoreLaunch when given, otherwise a random upper-case UUID, so calls
	 * without it produce a different id each time. VPN and UNKNOWN services are only logged, and
	 * null is returned.
	 */
	private Store buildStore(String p_autoStoreLaunch, boolean p_scEnabled) {
		Store l_return = null;
		if (this.preferences == null) {
			this.preferences = ComponentFactory.createPreferencesStore();
		}
		switch (this.serviceType) {
		case STORE: {
			// Build the store
			if (p_autoStoreLaunch == null) {
				l_return = new StoreFrontStore(this, UUID.randomUUID().toString()
						.toUpperCase(Locale.ENGLISH), p_scEnabled);
			} else {
				l_return = new StoreFrontStore(this, p_autoStoreLaunch, p_scEnabled);
			}

			// Auto-configure store attributes
			final AppPreferences2 preferences = AppPreferences2.getInstance();
			final FeatureFlags featureFlags = FeatureFlags.getInstance();

			// The customer id is written only for p_scEnabled, and it is written as null when the
			// property is missing.
			if (p_scEnabled) {
				AppPreferences2.getInstance().putString(
                        "customerId",
                        getCustomerId());
			}

			((StoreFrontStore) l_return).setWebUiReady(hasMobileReceiverCapability());

			((StoreFrontStore) l_return).setSessionTokenRequired(isScreenCaptureEnabled());

			((StoreFrontStore) l_return).setDevicePostureEnabled(getDevicePostureEnabled());

			((StoreFrontStore) l_return).setPostureSendOriginDomain(getDevicePostureSendOriginDomain());

			applyTokenPersistence(p_autoStoreLaunch, preferences, featureFlags);

			((StoreFrontStore) l_return).setMandatoryStore(isLockedDown());
			((StoreFrontStore) l_return).setAutoLaunchEnabled(p_scEnabled);
			((StoreFrontStore) l_return).setDisplayName(getXenMobileServiceHost());

			// Uses the store id assigned at construction, so it must follow the StoreFrontStore
			// creation.
			applyJailBreakPolicy(((StoreFrontStore) l_return).getStoreId());
			((StoreFrontStore) l_return).setCasRequested(isAdvancedResiliencyEnabled()); 


			// The timeout is saved only when the flag is on for this launch value, and it can be
			// -1 when the property is unset or not positive.
			if (featureFlags.isFeatureEnabled(ResourceIds.INACTIVITY_TIMEOUT, p_autoStoreLaunch)) {
				this.preferences.setLongSetting(PreferencesContract.SettingType.inactivityTimeoutSetting,
						getInactivityTimeoutSeconds());
			}

			break;
		}
		default: {
			AppLogger.info("AService", "unknown service type:" + this.serviceType);
		}
		}
		return l_return;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * A missing map or key gives false; "true" in any letter case gives true, and any other value
	 * gives false.
	 */
	private boolean getBooleanProperty(String key) {
		if (properties != null){
			String propValue = (String) properties.get(key);
			if (propValue != null) {
				return "true".equalsIgnoreCase(propValue);
			}
		}
		return false;
	}

	public boolean isScreenCaptureEnabled() {
		boolean l_status = false;
		if (properties != null) {
			String l_value = (String) properties
					.get("AppProtectionScreenCapture");
			if (l_value != null) {
				String l_lvalue = l_value.toLowerCase(Locale.ENGLISH);
				l_status = l_lvalue.equals("true");
			}
		}
		return l_status;
	}

	// Extract jail break attributes from the properties
	void applyJailBreakPolicy(String store) {

		if (properties != null
				&& properties
						.containsKey("AllowJailBrokenDevices")) {
			AndroidUtil.reportRootDetection(
					store,
					(String) properties
							.get("AllowJailBrokenDevices"),
					"Web_Config");
		}
	}

	/**
	 * With the flag on, false is stored only when no status was saved yet and the config says
	 * false. True is never written, so an absent key means the default of true. With the flag off,
	 * the saved status is cleared, so a later enable reads the config again.
	 */
	void applyTokenPersistence(String p_autoStoreLaunch, AppPreferences2 preferences,
			FeatureFlags featureFlags) {

		if (featureFlags.isFeatureEnabled(ResourceIds.TOKEN_PERSISTENCE, p_autoStoreLaunch)) {
			AppLogger.verbose("AService", " TokenPersistence FF is enabled: ");

			// Check for "tokenPersistenceStatus" to know
			// if go with default (true) or set web config value
			if (!preferences.contains("tokenPersistenceStatus")) {
				boolean webConfiglValue = isTokenPersistenceEnabled();              					
				// update shared pref with config value
				if (!webConfiglValue) {
					preferences.putBoolean("tokenPersistenceStatus",
							webConfiglValue);
					AppLogger.verbose("AService", "Got TokenPersistence config: "
							+ webConfiglValue);
				}
			}
		} else { // TokenPersistence FF is disabled, so drop the stored config
			preferences.remove("tokenPersistenceStatus");
		}
	}

	/**
	 * Defaults to true when the map or key is missing; a present value is also sent raw to
	 * analytics.
	 */
	public boolean isTokenPersistenceEnabled() {

		boolean l_status = true;
		if (properties != null) {
			String l_value = (String) properties
					.get("TokenPersistence");
			AppLogger.verbose("AService", "TokenPersistence value from property: " + l_value);
			if (l_value != null) {
				l_status = l_value.equalsIgnoreCase("true");
				AnalyticsTracker.getInstance().setProperty(
						"Token_persistence", l_value);
			}
		} else {
			AppLogger.verbose("AService", "TokenPersistence mProperties are null");
		}

		return l_status;
	}

	/**
	 * Uses a substring test, so a list such as "A,MobileReceiverReady" counts.
	 */
	public boolean hasMobileReceiverCapability() {
		boolean l_status = false;
		if (properties != null) {
			String l_value = (String) properties
					.get("WebUICapabilities");
			if (l_value != null) {
				l_status = l_value
						.contains("MobileReceiverReady");
			}
		}
		return l_status;
	}

	public void setDiscoveryUrl(URL p_URL) {
		discoveryUrl = p_URL;
	}

	public void setId(String p_val) {
		id = p_val;
	}

	public void setName(String p_val) {
		name = p_val;
	}

	public void setServiceType(String p_val) {
		serviceType = ServiceType.fromString(p_val);
	}

	public boolean addBeacon(Beacon p_beacon) {
		if (beacons == null) {
			beacons = new ArrayList();
		}
		return beacons.add(p_beacon);
	}

	public boolean addGateway(Gateway p_gw) {
		if (gateways == null) {
			gateways = new ArrayList();
		}
		return gateways.add(p_gw);
	}

	public void putProperty(String p_key, String p_value) {
		if (properties == null) {
			properties = new androidx.collection.ArrayMap();
		}
		properties.put(p_key, p_value);
	}

	public String getAcrValues() {
		if (properties != null) {
			String s = (String) properties.get("acr_values");
			return s;
		}
		return null;
	}

	public ArrayList getBeacons() {
		return beacons;
	}

	public String getCustomerId() {
		if (properties != null) {
			return (String) properties.get("customerId");
		}
		return null;
	}

	/**
	 * The primitive result is autoboxed, so this never returns null.
	 */
	public Boolean getDevicePostureEnabled() {
		return getBooleanProperty("devicePostureEnabled");
	}

	public Boolean getDevicePostureSendOriginDomain() {
		return getBooleanProperty("devicePostureSendOriginDomain");
	}

	public URL getDiscoveryUrl() {
		return discoveryUrl;
	}

	public ArrayList getGateways() {
		return gateways;
	}

	public String getId() {
		return id;
	}

	// Get value of property inactivityTimeoutInMinutesMobile in seconds, -1 if not set or not positive
	public int getInactivityTimeoutSeconds() {
		// Example: "5" gives 300 and "0" or "-3" gives -1; a non-numeric value makes parseInt
		// throw NumberFormatException. Minutes above 35791394 exceed int range when multiplied by
		// 60.
		int l_inactivity_timeout = -1;
		String l_value = null;
		if (properties != null) {
			String l_propValue = (String) properties
					.get("inactivityTimeoutInMinutesMobile");
			AppLogger.verbose("AService", "timeout value in minutes " + l_propValue);

			if (l_propValue != null) {
				int l_minutes = Integer.parseInt(l_propValue);
				if(l_minutes > 0){
					l_value = Integer.toString(l_minutes*60);
				}
			}
		} 

		if (l_value != null) {
			l_inactivity_timeout = Integer.parseInt(l_value);
		}

		return l_inactivity_timeout; 
	}

	public boolean isAdvancedResiliencyEnabled() {
		boolean l_return = false;
		if (properties != null) {
			String l_val = (String) properties
					.get("advancedWorkspaceResiliencyEnabled");
			// parseBoolean ignores case and returns false for a null or missing value.
			l_return = Boolean.parseBoolean(l_val);
		}
		return l_return;
	}

	public String getName() {
		return name;
	}

	public String getOidcConfiguration() {
		if (properties != null) {
			return (String) properties.get("oidcConfiguration");
		}
		return null;
	}

	public Boolean isPromptLoginEnabled() {
		if (properties != null) {
			return "true".equalsIgnoreCase((String) properties.get("promptLoginEnabled"));
		}
		return Boolean.FALSE;
	}

	/**
	 * Built from the base URL that UrlUtil derives, not from the raw discoveryUrl.
	 */
	public String getDiscoveryUrlString() {
		return getResolvedUrl().toString();
	}

	public URL getResolvedUrl() {
		return UrlUtil.getDiscoveryBaseUrl(getDiscoveryUrl());
	}

	/**
	 * Each call builds a new store and repeats the preference side effects in buildStore.
	 */
	public Store getStore(String p_autoStoreLaunch, boolean p_scEnabled) {
		return buildStore(p_autoStoreLaunch, p_scEnabled);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AnnotatedService{\n");
		sb.append( "mId=" ).append(this.id)
				.append(", mName='" ).append(this.name).append('\'')
				.append(", mDiscoveryUrl=" ).append(this.discoveryUrl)
				.append(", mDescription='").append("").append("\n");

		if (gateways != null) {
			Iterator i = this.gateways.iterator();
			while (i.hasNext()) {
				Gateway gw = (Gateway) i.next();
				sb.append(gw.toString()).append("\n");
			}
		}
		if (beacons != null) {
			Iterator i = this.beacons.iterator();
			while(i.hasNext()){
				Beacon bc = (Beacon) i.next();
				sb.append(bc.toString()).append("\n");
			}
		}
		sb.append("\n").append('}').append("\n");
		return sb.toString();
	}

	public String getStoreGuid() {
		if (properties != null) {
			return (String) properties.get("storeGuid");
		} else {
			return null;
		}
	}

	public String getXenMobileServiceHost() {
		if (properties != null) {
			return (String) properties.get("XenMobileServiceHost");
		}
		return null;
	}

	public boolean isLockedDown() {
		boolean l_status = false;
		if (properties != null) {
			String l_value = (String) properties
					.get("LockedDown");
			if (l_value != null) {
				// The substring match is case-sensitive, so "true" in lower case gives false,
				// unlike the other flag readers.
				l_status = l_value.contains("True");
			}
		}
		return l_status;
	}
}
