/*
 * Response describing a folder tree: value is the root node, with a name, an id, flags for manage,
 * download, upload, new folder and filled, its children, and a parent id. Each child is a
 * TreeViewItem with the same fields except the parent id, and nests further through its own
 * children list.
 */
package com.pelvaro.client.data.jsonresponse;

import java.util.LinkedList;

public class DataTreeViewJsonResponse extends DataJsonResponse
{
    public TreeViewValue value;

    public class TreeViewItem
    {
        public String name;
        public String id;
        public boolean manage;
        public boolean download;
        public boolean upload;
        public boolean newfolder;
        public boolean filled;
        public LinkedList<TreeViewItem> children;
    }

    public class TreeViewValue
    {
        public String name;
        public String id;
        public boolean manage;
        public boolean download;
        public boolean upload;
        public boolean newfolder;
        public boolean filled;
        public LinkedList<TreeViewItem> children;
        public String parentid;
    }
}
