package com.pelvaro.common.uihdx.util;

/**
 * Looks up classes that may be absent from a build.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * @return the class of that name, or null when it is not there
     */
    public static Class<?> findClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
