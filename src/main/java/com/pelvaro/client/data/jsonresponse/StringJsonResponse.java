/*
 * Response whose value is a single string, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

public class StringJsonResponse extends DataJsonResponse
{
    public String value;
}
