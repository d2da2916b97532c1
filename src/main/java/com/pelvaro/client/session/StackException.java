/*
 * A LocalizableException for session errors whose constructors forward unchanged to the matching
 * parent forms, plus a package-visible key constant.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizableException;

public class StackException extends LocalizableException {
    static final String       EXC_FATAL_STACK = "EXC_FATAL_STACK";

    protected StackException(Exception e) {
        super(e.getMessage(), e);
    }

    /**
     * The string lands in the message slot of the parent's four-argument constructor, not in
     * errorKey.
     */
    public StackException(String errorKey) {
        super(errorKey, null, null, null);
    }

    public StackException(String message, Throwable reason) {
        super(message, reason, null, null);
    }

    public StackException(String message, Throwable reason, String errorKey) {
        super(message, reason, errorKey, null);
    }

    public StackException(String message, Throwable reason, String errorKey, Object[] errorParams) {
        super(message, reason, errorKey, errorParams);
    }
}
