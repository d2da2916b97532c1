/*
 * A StackException tagged with ErrorMarker, whose constructors pass their arguments straight up in
 * the same order.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.ErrorMarker;

public class NoDetailsStackException extends StackException implements ErrorMarker {
    protected NoDetailsStackException(Exception e) {
        super(e.getMessage(), e);
    }

    /**
     * The lone string fills the message position, so getMessage returns it as given and no error
     * key is set.
     */
    public NoDetailsStackException(String errorKey) {
        super(errorKey, null, null, null);
    }

    public NoDetailsStackException(String message, Throwable reason) {
        super(message, reason, null, null);
    }

    public NoDetailsStackException(String message, Throwable reason, String errorKey) {
        super(message, reason, errorKey, null);
    }

    public NoDetailsStackException(String message, Throwable reason, String errorKey, Object[] errorParams) {
        super(message, reason, errorKey, errorParams);
    }
}
