package com.pelvaro.client.util;

/**
 * Implemented by an exception that wraps an exception throwable.
 */
public interface ExceptionWrapper
{
  Throwable getException();
}
