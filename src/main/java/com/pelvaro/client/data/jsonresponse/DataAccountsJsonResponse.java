/*
 * Response whose value is a list of data accounts, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.DataAccount;

import java.util.LinkedList;

public class DataAccountsJsonResponse extends DataJsonResponse
{
    public LinkedList<DataAccount> value;
}
