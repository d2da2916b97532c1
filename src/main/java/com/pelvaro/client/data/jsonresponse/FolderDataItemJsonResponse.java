/*
 * Response whose value is a single folder data item, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.FolderDataItem;

public class FolderDataItemJsonResponse extends DataJsonResponse {
    public FolderDataItem value;
}
