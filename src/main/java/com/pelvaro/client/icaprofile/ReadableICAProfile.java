/*
 * Reads a profile's properties by string key. ProfileReader's static helpers build dotted keys and
 * turn raw values into strings, numbers or booleans with defaults, logging each lookup to one
 * shared trace sink. Property adds alias names over those helpers. LoggingProfiles wraps a profile
 * in a logging decorator only when a sink is supplied.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.CasUtils;
import com.pelvaro.client.TraceLogger;

public interface ReadableICAProfile {
	String getProperty(String key);

    class ProfileReader {

        /**
         * Each part is trimmed before joining, so (" A", "B ", " c ") gives "A.B.c"; a null part
         * throws NullPointerException.
         */
        public static String buildKey(String secion, String subsection, String entry) {
            return secion.trim() + "." + subsection.trim() + "." + entry.trim();
        }

        public static String getString(ReadableICAProfile profile, String key, String def) {
            String value = profile.getProperty(key);
            // The default replaces only an absent value; an empty string is returned as it is.
            if( value == null ) {
                value = def;
            }
            LoggerHolder.logger.log("getString(" + key + ", " + def + ") returned " + value);
            return value;
        }

        public static long getLong(ReadableICAProfile profile, String key, int base, long def) {
            String ini_value = profile.getProperty(key);
            long value = CasUtils.parseLong(ini_value, base, def);
            LoggerHolder.logger.log("getLong(" + key + ", " + base + ", " + def + ") returned " + value);
            return value;
        }

        public static int getInt(ReadableICAProfile profile, String key, int base, int def) {
            // The int default is widened for the long read, and the cast keeps only the low 32
            // bits, so 4294967297 comes back as 1.
            long value = getLong(profile, key, base, def);
            return (int)value;
        }

        public static boolean getBoolean(ReadableICAProfile profile, String key, boolean def) {
            String ini_value = profile.getProperty(key);
            boolean value = CasUtils.toBoolean(ini_value, def);
            LoggerHolder.logger.log("getBoolean(" + key + ", " + def + ") returned " + value);
            return value;
        }

        public static Boolean getBoolean(ReadableICAProfile profile, String key) {
            String ini_value = profile.getProperty(key);
            Boolean value = CasUtils.toBooleanOrNull(ini_value);
            LoggerHolder.logger.log("getBoolean(" + key + ") returned " + value);
            return value;
        }

        /**
         * Holder class, so the sink is created on first use of a logging helper, and class
         * initialization makes that creation thread-safe.
         */
        private static class LoggerHolder {
            private final static TraceLogger.Sink logger = TraceLogger.createSink(4, 256L, "Property.");
        }
    }

    class Property extends ProfileReader {

        public static String key(String section, String subsection, String entry) {
            return buildKey(section, subsection, entry);
        }

        /**
         * Returns the nullable boolean read, so callers get true, false or whatever null case
         * toBooleanOrNull produces.
         */
        public static Boolean getTristate(ReadableICAProfile profile, String key) {
            return getBoolean(profile, key);
        }
    }

    class LoggingProfiles {

        public static ReadableICAProfile withLogging(ReadableICAProfile profile, TraceLogger.Sink traceLogger) {
            // A null sink returns the profile itself instead of a wrapper.
            return traceLogger != null ? new LoggingICAProfile(profile, traceLogger) : profile;
        }
    }
}
