package com.pelvaro.client.util;

/**
 * Tags an error after which the session cannot go on.
 */
public interface FatalError
{
}
