/*
 * Response whose value is a single data account, alongside the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.DataAccount;

public class DataAccountJsonResponse extends DataJsonResponse
{
    public DataAccount value;
}
