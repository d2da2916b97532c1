/*
 * Response whose value holds the versions of a file item and a flag telling whether there is more
 * than one version.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.FileDataItem;

import java.util.LinkedList;

public class DataFileItemVersionsJsonResponse extends DataJsonResponse
{
    public Value value;

    public class Value
    {
        public LinkedList<FileDataItem> versions;
        public boolean hasmultipleversions;
    }
}
