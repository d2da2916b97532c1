/*
 * Reports tunnel state and other analytics events to an analytics API class that is looked up by
 * name at run time. reportTunnelState builds a Bundle and passes it to logEvent, and logEvent and
 * setCommonParams each find their target static method through findMethod and invoke it, ignoring
 * any failure.
 */
package app.mam;

import android.os.Bundle;

import app.tunnel.TunnelEventData;

import java.lang.reflect.Method;

public abstract class AnalyticsBridge {

    /**
     * Looks the method up again on every call, with no caching. It throws if the class is not on
     * the classpath or has no method with exactly these parameter types.
     */
    private static Method findMethod(String name, Class<?> ... clazz) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName("com.pelvaro.sdk.analytics.api.AnalyticsAPI").getDeclaredMethod(name, clazz);
    }

    /**
     * A key is added only when its source is non-null. A null status code leaves out
     * TunnelResponse, and a null state leaves out both boolean keys, which are stored as the
     * strings "true" or "false". A null eventData logs nothing.
     */
    public static void reportTunnelState(TunnelEventData eventData) {
        if(null != eventData) {
            Bundle bundle = new Bundle();
            if (null != eventData.getStatusCode())
                bundle.putString("TunnelResponse", eventData.getStatusCode().name());
            if(null != eventData.getState()) {
                bundle.putString("TunnelRunning", Boolean.toString(eventData.getState().isMitmSocketListening()));
                bundle.putString("SessionExpired", Boolean.toString(eventData.getState().isNsgCookieExpired()));
            }
            logEvent("MAM", "TunnelStateChange", bundle);
        }
    }

    public static void setCommonParams(Bundle data) {
        try {
            Method method = findMethod("setCommonParams", Bundle.class);
            method.setAccessible(true);
            // The receiver is null because the target method is static. Any exception from the
            // lookup or the call is swallowed, so callers are not told when nothing was sent.
            method.invoke(null, data);
        }
        catch (Exception e) {}
    }

    public static void logEvent(String appName, String eventName, Bundle bundle) {
        try {
            Method method = findMethod("logEvent", String.class, String.class, Bundle.class);
            method.setAccessible(true);
            method.invoke(null, appName, eventName, bundle);
        }
        catch (Exception e) {}
    }
}
