package com.pelvaro.client.icaprofile;

import com.pelvaro.client.TraceLogger;

/**
 * A profile whose lookups are written to a trace sink (ReadableICAProfile.LoggingProfiles). Only
 * the key and whether it was found are written, not the value.
 */
class LoggingICAProfile implements ReadableICAProfile {

	private final ReadableICAProfile m_profile;
	private final TraceLogger.Sink m_logger;

	LoggingICAProfile(ReadableICAProfile profile, TraceLogger.Sink logger) {
		m_profile = profile;
		m_logger = logger;
	}

	@Override
	public String getProperty(String key) {
		String value = m_profile.getProperty(key);
		m_logger.log("getProperty(" + key + ") " + (value != null ? "found" : "not found"));
		return value;
	}
}
