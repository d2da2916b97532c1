/*
 * Pairs five int arrays with public index fields that name positions in them. Each index field
 * carries its array's name as a prefix and points at one entry; for example, idAttrs_appAttr10 is
 * 10, the last of the 11 entries in idAttrs.
 */
package resources2;

/**
 * Attribute id arrays and the indices of their entries.
 */
public abstract class ResourceIds
{
   public static int   labelAttrs_appAttr  = 2;

   /**
    * Fields without an initializer default to 0, the first entry of their array.
    */
   public static int   idAttrs_id;

   public static int   idAttrs_appAttr1    = 1;

   public static int   idAttrs_appAttr2    = 2;

   public static int   idAttrs_appAttr3    = 3;

   public static int   idAttrs_appAttr4    = 4;

   public static int   idAttrs_appAttr5    = 5;

   public static int   idAttrs_appAttr6    = 6;

   public static int   idAttrs_appAttr7    = 7;

   public static int   idAttrs_appAttr8    = 8;

   public static int   idAttrs_appAttr9    = 9;

   public static int   idAttrs_appAttr10   = 10;

   public static int   nameAttrs_name;

   public static int   nameAttrs_androidAttr = 1;

   public static int   nameAttrs_appAttr1  = 2;

   public static int   nameAttrs_appAttr2  = 3;

   /**
    * Index 0 of mixedAttrs has no named field; its named indices start at 1.
    */
   public static int   mixedAttrs_appAttr1 = 1;

   public static int   mixedAttrs_appAttr2 = 2;

   public static int   mixedAttrs_appAttr3 = 3;

   public static int   singleAttrs_appAttr;

   public static int   labelAttrs_label;

   public static int   labelAttrs_id       = 1;

   /**
    * Entries in each array ascend, and inserting one shifts every later index by one, so the
    * matching index fields must move with it.
    */
   public static int[] idAttrs             = { 16842960, 2130969000, 2130969067, 2130969084, 2130969276, 2130969580,
         2130969581, 2130969582, 2130969583, 2130969584, 2130969621 };

   public static int[] nameAttrs           = { 16842755, 16843245, 2130968650, 2130969501 };

   public static int[] mixedAttrs          = { 16844014, 2130968587, 2130969436, 2130969944 };

   public static int[] singleAttrs         = { 2130969720 };

   public static int[] labelAttrs          = { 16842753, 16842960, 2130969626 };
}
