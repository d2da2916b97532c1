package com.pelvaro.client.util;

/**
 * Tags an exception that carries details for the user (a localized message).
 */
public interface ExceptionDetails
{
}
