/*
 * Wraps a string that is passed as the error key, not the message, so getMessage resolves it
 * through the localized strings.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.ErrorMarker;
import com.pelvaro.client.util.LocalizableException;

public class JavaLibraryNotFoundException extends LocalizableException implements ErrorMarker {
    public JavaLibraryNotFoundException(String message) {
        super(null, null, message, null);
    }
}
