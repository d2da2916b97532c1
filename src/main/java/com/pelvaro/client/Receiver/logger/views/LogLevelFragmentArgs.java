/*
 * Reads the logLevel argument that a fragment receives back out of a Bundle. fromBundle is the
 * only way to create an instance, and it always stores a value: either the bundle's integer or a
 * default of 4. As a result the getter, equals, hashCode and toString always find the key.
 */
package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class LogLevelFragmentArgs implements NavArgs {

    private final HashMap logLevelArgs = new HashMap();

    private LogLevelFragmentArgs() {

    }

    @SuppressWarnings("unchecked")
    public static LogLevelFragmentArgs fromBundle(@NonNull Bundle bundle) {
        LogLevelFragmentArgs result = new LogLevelFragmentArgs();
        // Sets the bundle's class loader to this class's loader before reading; this changes the
        // caller's bundle.
        bundle.setClassLoader(LogLevelFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("logLevel")) {
            int logLevel = bundle.getInt("logLevel");
            result.logLevelArgs.put("logLevel", logLevel);
        } else {
            // A missing key falls back to 4, the same default the Directions classes in this
            // package write.
            result.logLevelArgs.put("logLevel", 4);
        }
        return result;
    }

    public int getLogLevel() {
        return (int) this.logLevelArgs.get("logLevel");
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        LogLevelFragmentArgs that = (LogLevelFragmentArgs) object;
        if (this.logLevelArgs.containsKey("logLevel") != that.logLevelArgs.containsKey("logLevel")) {
            return false;
        }
        if (getLogLevel() != that.getLogLevel()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Example: logLevel 4 gives 31 * 1 + 4 = 35.
        result = 31 * result + (getLogLevel());
        return result;
    }

    @Override
    public String toString() {
        return "LogLevelFragmentArgs{"
                + "logLevel=" + getLogLevel()
                + "}";
    }
}
