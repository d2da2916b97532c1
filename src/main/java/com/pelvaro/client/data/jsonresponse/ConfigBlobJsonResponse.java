/*
 * Carries a list of config blobs, each an id and a name, in value, and turns data items into that
 * form: fromDataItems maps a list through fromDataItem, which copies each item's id and file name
 * into a new blob.
 */
package com.pelvaro.client.data.jsonresponse;

import com.pelvaro.client.data.DataItem;

import java.util.ArrayList;
import java.util.LinkedList;

public class ConfigBlobJsonResponse extends DataJsonResponse
{
    public LinkedList<ConfigBlob> value;

    public static class ConfigBlob
    {
        public String Id;
        public String Name;

        /**
         * A fresh blob starts with empty strings rather than null fields.
         */
        public ConfigBlob()
        {
            clear();
        }

        public void clear()
        {
            Id = "";
            Name = "";
        }

        /**
         * Copies both string fields from the source blob.
         */
        public ConfigBlob(ConfigBlob configBlob)
        {
            this.Id = configBlob.Id;
            this.Name = configBlob.Name;
        }

        /**
         * Keeps input order; an empty list gives an empty list.
         */
        public static ArrayList<ConfigBlob> fromDataItems(ArrayList<DataItem> dataItems) {
            ArrayList<ConfigBlob> configBlobs = new ArrayList<ConfigBlob>();
            for(DataItem dataItem:dataItems){
                configBlobs.add(fromDataItem(dataItem));
            }
            return configBlobs;
        }

        public static ConfigBlob fromDataItem(DataItem dataItem) {
            ConfigBlob configBlob = new ConfigBlob();
            configBlob.Id = dataItem.getId();
            // Name is filled from the item's file name, not its display name.
            configBlob.Name = dataItem.getFileName();
            return configBlob;
        }
    }
}
