package com.pelvaro.client.pnagent.enums;

/**
 * The types of HTTP requests we can perform.
 */
public enum HttpRequestType
{
    /**
     * GET request.
     */
    GET,
    
    /**
     * POST request.
     */
    POST,
}
