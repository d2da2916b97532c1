/*
 * Response whose value is a list of folder data items, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.FolderDataItem;

import java.util.LinkedList;

public class FolderDataItemsJsonResponse extends DataJsonResponse {
    public LinkedList<FolderDataItem> value;
}
