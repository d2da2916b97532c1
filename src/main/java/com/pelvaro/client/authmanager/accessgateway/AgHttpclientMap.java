/*
 * Process-wide singleton holding a map from authentication host to HTTP client, so one client per
 * host can be reused. getInstance creates the instance with double-checked locking. The map is a
 * plain HashMap returned directly, so callers share it and nothing here synchronizes access to it.
 */
package com.pelvaro.client.authmanager.accessgateway;

import com.pelvaro.client.httputilities.HttpClientHelper;

import java.util.HashMap;

public class AgHttpclientMap {

	// Singleton holding a hashmap with key as Auth host and value as
	// httpclient instance
	private static AgHttpclientMap m_instance = null;
	private HashMap<String, HttpClientHelper.IExtendedHttpClient> httpClientmap = new HashMap<String, HttpClientHelper.IExtendedHttpClient>();

	public static AgHttpclientMap getInstance() {
		if (m_instance == null) {
			synchronized (AgHttpclientMap.class) {
				if (m_instance == null)
					m_instance = new AgHttpclientMap();
			}
		}
		return m_instance;
	}

	public HashMap<String, HttpClientHelper.IExtendedHttpClient> getHttpClientmap() {
		return this.httpClientmap;
	}
}
