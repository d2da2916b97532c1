package com.pelvaro.client.module;

/**
 * Compressed data that the V3 expander cannot decode.
 */
public class V3ExpanderException extends RuntimeException
{
    public V3ExpanderException(String message)
    {
        super(message);
    }
}
