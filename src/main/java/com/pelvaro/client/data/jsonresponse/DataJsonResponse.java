/*
 * Every response type here inherits this error flag, code and message; they are boxed, so each may
 * be null.
 */
package com.pelvaro.client.data.jsonresponse;

public abstract class DataJsonResponse
{
    public Boolean error;
    public Integer errorCode;
    public String errorMessage;
    
}
