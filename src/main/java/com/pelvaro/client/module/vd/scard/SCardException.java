/*
 * Checked exception for smartcard failures, carrying an optional integer error code alongside the
 * message.
 */
package com.pelvaro.client.module.vd.scard;

class SCardException extends Exception
{
    /**
     * Stays 0 when a constructor without an error code is used.
     */
    private int _error = 0;

    public SCardException()
    {
        // Default message used when none is given.
        super("SCardException");
    }

    public SCardException(String message)
    {
        super(message);
    }

    public SCardException(int error)
    {
        super("SCardException");
        _error = error;
    }

    public SCardException(String message, int error)
    {
        super(message);
        _error = error;
    }

    public int getError()
    {
        return _error;
    }
}
