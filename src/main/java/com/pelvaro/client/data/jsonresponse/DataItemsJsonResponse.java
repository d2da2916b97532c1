/*
 * Response whose value is a list of data items, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.DataItem;

import java.util.LinkedList;

public class DataItemsJsonResponse extends DataJsonResponse
{
    public LinkedList<DataItem> value;
}
