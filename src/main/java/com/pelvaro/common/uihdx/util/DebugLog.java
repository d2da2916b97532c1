package com.pelvaro.common.uihdx.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DebugLog {

    private DebugLog() {
    }

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Names the static int constant of the class that starts with the prefix and holds the value,
     * or gives the value itself when there is none.
     */
    public static String getDebugString(Class<?> constants, String prefix, int value) {
        for (Field field : constants.getDeclaredFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getName().startsWith(prefix)) {
                    field.setAccessible(true);
                    if (field.getInt(null) == value) {
                        return field.getName() + " (" + value + ")";
                    }
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
                // A field that cannot be read is skipped.
            }
        }
        return String.valueOf(value);
    }
}
