/*
 * Response whose value is a single file data item, plus the inherited error fields.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.FileDataItem;

public class FileDataItemJsonResponse extends DataJsonResponse {
    public FileDataItem value;
}
