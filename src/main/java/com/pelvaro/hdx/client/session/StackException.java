/*
 * A localizable exception raised when the session stack fails. Its constructors forward a message,
 * cause, optional message id and optional format arguments. One variant, when its flag is true,
 * also reports an engine load failure event and logs it as an error.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.util.LocalizableException;
import com.pelvaro.util.LogFacade;
import app.analytics2.CasEventHandler;

public class StackException extends LocalizableException {
    static final String EXC_FATAL_STACK = "EXC_FATAL_STACK";
    private static final String TAG = "StackException";

    /**
     * The wrapped exception supplies both the message and the cause.
     */
    protected StackException(Exception ex) {
        super(ex.getMessage(), ex);
    }

    public StackException(String message) {
        super(message, (Throwable) null, (String) null, (Object[]) null);
    }

    StackException(String message, Throwable cause) {
        super(message, cause, (String) null, (Object[]) null);
    }

    public StackException(String message, Throwable cause, String messageId) {
        super(message, cause, messageId, (Object[]) null);
    }

    StackException(String message, Throwable cause, String messageId, Object[] arguments) {
        super(message, cause, messageId, arguments);
    }

    /**
     * The cause is stored first, and the report is sent only when the flag is true. Passing false
     * makes this the same as the three-argument constructor.
     */
    public StackException(String message, Throwable cause, String messageId, boolean sendLocalizedInfo) {
        super(message, cause, messageId, (Object[]) null);
        if (sendLocalizedInfo) {
            CasEventHandler.getInstance().sendSessionManagerLaunch("Error", "SessionManager.Launch.EngineLoadFailed", "ICA Engine failed to load/initialize.");
            LogFacade.logErrorFeature(TAG, "SessionManager.Launch.EngineLoadFailed", "ICA Engine failed to load/initialize.");
        }
    }
}
