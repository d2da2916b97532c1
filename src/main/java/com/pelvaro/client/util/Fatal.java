package com.pelvaro.client.util;

/**
 * Represents an error condition that indicates the host environment is no longer usable and should not be allowed to continue.  Implemented by Throwables.
 * <p> Errors *not* implementing this interface may represent transient error conditions.</p>
 */
public interface Fatal
{
}
