/*
 * Holds one access-control entry that links an item and a user. Every permission and notification
 * setting is kept as a string.
 */
package com.pelvaro.client.data;

public class SFAclList
{
   public String type;
   public String itemid;
   public String userid;
   public String userfname;
   public String userlname;
   public String usercompany;
   public String useremail;
   public String canupload;
   public String candownload;
   public String canview;
   public String candelete;
   public String canmanagepermissions;
   public String isowner;
   public String notifyonupload;
   public String notifyondownload;
   
   public SFAclList()
   {
   }
   
   /**
    * Copies all fifteen fields, sharing the same String objects; a new field must be added here
    * too, or copies will leave it null.
    */
   public SFAclList(SFAclList acl)
   {
     type = acl.type;
     itemid = acl.itemid;
     userid = acl.userid;
     userfname = acl.userfname;
     userlname = acl.userlname;
     usercompany = acl.usercompany;
     useremail = acl.useremail;
     canupload = acl.canupload;
     candownload = acl.candownload;
     canview = acl.canview;
     candelete = acl.candelete;
     canmanagepermissions = acl.canmanagepermissions;
     isowner = acl.isowner;
     notifyonupload = acl.notifyonupload;
     notifyondownload = acl.notifyondownload;
   }
}
