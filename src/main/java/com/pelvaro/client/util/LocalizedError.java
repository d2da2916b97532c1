package com.pelvaro.client.util;

/**
 * Tags an exception whose message is looked up by a localization key.
 */
public interface LocalizedError
{
}
