package com.pelvaro.client.util;

/**
 * Tags an exception as an error to report to the user.
 */
public interface ErrorMarker
{
}
