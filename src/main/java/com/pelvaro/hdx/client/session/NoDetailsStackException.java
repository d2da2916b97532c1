/*
 * A StackException subclass whose constructors pass their arguments straight through, defaulting
 * the cause, message id and arguments to null.
 */
package com.pelvaro.hdx.client.session;

class NoDetailsStackException extends StackException {
    public NoDetailsStackException(String message) {
        super(message, (Throwable) null, (String) null, (Object[]) null);
    }

    public NoDetailsStackException(String message, Throwable cause) {
        super(message, cause, (String) null, (Object[]) null);
    }

    /**
     * Callers in this package pass a null message and rely only on the message id.
     */
    public NoDetailsStackException(String message, Throwable cause, String messageId) {
        super(message, cause, messageId, (Object[]) null);
    }

    public NoDetailsStackException(String message, Throwable cause, String messageId, Object[] arguments) {
        super(message, cause, messageId, arguments);
    }
}
