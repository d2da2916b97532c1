/*
 * Models a folder entry built from a database cursor or a Bundle and turned back into a Bundle. It
 * uses the inherited DataItem fields plus a fetch state and a raw flag word. createFromCursor,
 * toBundle and the Bundle constructor all cover the same field set, with IS_FILE set to false to
 * mark a folder Bundle. FromFolderDataItem copies another folder's fields into this instance, and
 * dataAction hands the folder to DataCore. Unlike FileDataItem, this class has no Parcel form.
 */
package com.pelvaro.client.data;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.client.Util;

import java.io.Serializable;

public class FolderDataItem extends DataItem implements Serializable
{
    /**
     * Taken from bit 0 of the fileFlags column in createFromCursor; when built from a Bundle or
     * another item, it is copied as is.
     */
    public boolean isFullyFetched;
    /**
     * Holds the whole fileFlags value, including the bit that isFullyFetched repeats.
     */
    public int dataFlag;

    /**
     * Lives only on this instance, since toBundle, the Bundle constructor and FromFolderDataItem
     * all leave it out.
     */
    public boolean checkForFolderUpdate;

    public FolderDataItem(String id)
    {
        this.id = id;
    }

    public FolderDataItem()
    {
    }

    /**
     * Reads every key toBundle writes except IS_FILE. Absent keys give null strings, false
     * booleans and a dataFlag of 0.
     */
    public FolderDataItem(Bundle sourceBundle)
    {
        displayname = sourceBundle.getString(DISPLAY_NAME);
        filename = sourceBundle.getString(FILE_NAME);
        id = sourceBundle.getString(ID);
        parentid = sourceBundle.getString(PARENT_ID);
        grandparentid = sourceBundle.getString(GRAND_PARENT_ID);
        creationdate = sourceBundle.getString(CREATION_DATE);
        size = sourceBundle.getString(SIZE);
        candownload = sourceBundle.getBoolean(CAN_DOWNLOAD);
        canupload = sourceBundle.getBoolean(CAN_UPLOAD);
        isFullyFetched = sourceBundle.getBoolean(IS_FULLY_FETCHTED);
        dataFlag = sourceBundle.getInt(DATA_FLAG);
        parentsemanticpath = sourceBundle.getString(FILE_PATH);
        progenyeditdate = sourceBundle.getString(PROGENY_EDIT_DATE);
        canview = sourceBundle.getBoolean(CAN_VIEW);
        candelete = sourceBundle.getBoolean(CAN_DELETE);
        isowner = sourceBundle.getBoolean(IS_OWNER);
        canmanagepermissions = sourceBundle.getBoolean(CAN_MANAGE_PERMISSIONS);
        filecount = sourceBundle.getString(FILE_COUNT);
        creatorname = sourceBundle.getString(CREATOR_NAME);
        creatorlname = sourceBundle.getString(CREATOR_LNAME);
        creatorfname = sourceBundle.getString(CREATOR_FNAME);
        isFavorite = sourceBundle.getBoolean(IS_FAVORITE);
        streamid = sourceBundle.getString(STREAM_ID);
    }

    public boolean isFullyFetched()
    {
        return isFullyFetched;
    }

    public int getDataFlag()
    {
        return dataFlag;
    }

    public String getProgenyEditDate()
    {
        return progenyeditdate;
    }

    /**
     * Parses the filecount text. "42" returns 42. Text that Util.isNullOrEmptyString reports as
     * empty returns -1. Text that is not a whole number, such as "12a", logs the parse error and
     * also returns -1.
     */
    public long getFileCount()
    {
        long fileCount = -1;
        try
        {
            fileCount = Util.isNullOrEmptyString(filecount)? -1 : Long.parseLong(filecount);
        }
        catch (NumberFormatException e)
        {
            Log.e("DataItem", e.getMessage());
        }
        return fileCount;
    }

    /**
     * Hands the folder to DataCore.getAndDisplaydata, whereas a file's dataAction opens the file
     * instead.
     */
    public void dataAction(DataCore dataCore)
    {
        dataCore.getAndDisplaydata(this);
    }
    /**
     * Overwrites this instance's fields with those of the given folder, the same set that toBundle
     * covers, and leaves checkForFolderUpdate unchanged. The string fields end up sharing the same
     * immutable String objects. A null argument throws NullPointerException on the first field
     * read.
     */
    public void FromFolderDataItem(FolderDataItem folderDataItem)
    {
        this.displayname = folderDataItem.displayname;
        this.filename = folderDataItem.filename;
        this.id = folderDataItem.id;
        this.parentid = folderDataItem.parentid;
        this.grandparentid = folderDataItem.grandparentid;
        this.creationdate = folderDataItem.creationdate;
        this.size = folderDataItem.size;
        this.candownload = folderDataItem.candownload;
        this.canupload = folderDataItem.canupload;
        this.isFullyFetched = folderDataItem.isFullyFetched;
        this.dataFlag = folderDataItem.dataFlag;
        this.parentsemanticpath = folderDataItem.parentsemanticpath;
        this.progenyeditdate = folderDataItem.progenyeditdate;
        this.canview = folderDataItem.canview;
        this.candelete = folderDataItem.candelete;
        this.isowner = folderDataItem.isowner;
        this.canmanagepermissions = folderDataItem.canmanagepermissions;
        this.creatorname = folderDataItem.creatorname;
        this.creatorlname = folderDataItem.creatorlname;
        this.creatorfname = folderDataItem.creatorfname;
        this.filecount = folderDataItem.filecount;
        this.isFavorite = folderDataItem.isFavorite;
        this.streamid = folderDataItem.streamid;
    }
    

    /**
     * Reads the row at the cursor's current position without moving the cursor. Permission and
     * favourite columns count as true only when exactly 1. fileSize is kept as decimal text, so
     * 4096 becomes "4096". fileCount stays as text until getFileCount parses it.
     */
    public static FolderDataItem createFromCursor(Cursor cursor)
    {
        FolderDataItem folderitem = new FolderDataItem();
        folderitem.displayname = cursor.getString(cursor.getColumnIndex("displayName"));
        folderitem.filename = cursor.getString(cursor.getColumnIndex("fileName"));
        folderitem.id = cursor.getString(cursor.getColumnIndex("_id"));
        folderitem.parentid = cursor.getString(cursor.getColumnIndex("parentId"));
        folderitem.grandparentid = cursor.getString(cursor.getColumnIndex("grandParentId"));
        folderitem.creationdate = cursor.getString(cursor.getColumnIndex("creationDate"));
        folderitem.size = new String(cursor.getLong(cursor.getColumnIndex("fileSize")) + "");
        folderitem.candownload = cursor.getInt(cursor.getColumnIndex("canDownload")) == 1;
        folderitem.canupload = cursor.getInt(cursor.getColumnIndex("canUpload")) == 1;
        // fileFlags is read twice: bit 0 gives isFullyFetched and the whole value goes to
        // dataFlag. For example, fileFlags 5 gives true and 5, while 6 gives false and 6.
        folderitem.isFullyFetched = (cursor.getInt(cursor.getColumnIndex("fileFlags"))&1) == 1;
        folderitem.dataFlag = cursor.getInt(cursor.getColumnIndex("fileFlags"));
        folderitem.parentsemanticpath = cursor.getString(cursor.getColumnIndex("filePath"));
        folderitem.progenyeditdate = cursor.getString(cursor.getColumnIndex("progenyeditdate"));
        folderitem.canview = cursor.getInt(cursor.getColumnIndex("canView")) == 1;
        folderitem.candelete = cursor.getInt(cursor.getColumnIndex("canDelete")) == 1;
        folderitem.isowner = cursor.getInt(cursor.getColumnIndex("isOwner")) == 1;
        folderitem.canmanagepermissions = cursor.getInt(cursor.getColumnIndex("canManagePermissions")) == 1;
        folderitem.creatorname = cursor.getString(cursor.getColumnIndex("creatorName"));
        folderitem.creatorlname = cursor.getString(cursor.getColumnIndex("creatorLName"));
        folderitem.creatorfname = cursor.getString(cursor.getColumnIndex("creatorFName"));
        folderitem.filecount = cursor.getString(cursor.getColumnIndex("fileCount"));
        folderitem.isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
        folderitem.streamid = cursor.getString(cursor.getColumnIndex("streamId"));
        return folderitem;
    }

    /**
     * Writes every key the Bundle constructor reads, with IS_FILE set to false to mark a folder.
     * Unlike FileDataItem.toBundle, it includes SIZE, FILE_COUNT and the folder-only fields.
     */
    public Bundle toBundle()
    {
        Bundle fileBundle = new Bundle();        
        fileBundle.putString(DISPLAY_NAME, displayname);
        fileBundle.putString(FILE_NAME, filename);
        fileBundle.putString(ID, id);
        fileBundle.putString(PARENT_ID, parentid);
        fileBundle.putString(GRAND_PARENT_ID, grandparentid);
        fileBundle.putString(CREATION_DATE, creationdate);
        fileBundle.putString(SIZE, size);
        fileBundle.putBoolean(CAN_DOWNLOAD, candownload);
        fileBundle.putBoolean(CAN_UPLOAD, canupload);
        fileBundle.putBoolean(IS_FULLY_FETCHTED, isFullyFetched);
        fileBundle.putInt(DATA_FLAG, dataFlag);
        fileBundle.putString(FILE_PATH, parentsemanticpath);
        fileBundle.putString(PROGENY_EDIT_DATE, progenyeditdate);
        fileBundle.putBoolean(CAN_VIEW, canview);
        fileBundle.putBoolean(CAN_DELETE, candelete);
        fileBundle.putBoolean(IS_OWNER, isowner);
        fileBundle.putBoolean(CAN_MANAGE_PERMISSIONS, canmanagepermissions);
        fileBundle.putString(FILE_COUNT, filecount);
        fileBundle.putString(CREATOR_NAME, creatorname);
        fileBundle.putString(CREATOR_LNAME, creatorlname);
        fileBundle.putString(CREATOR_FNAME, creatorfname);
        fileBundle.putBoolean(IS_FAVORITE, isFavorite);
        fileBundle.putString(STREAM_ID, streamid);
        fileBundle.putBoolean(IS_FILE, false);
        return fileBundle;
    }
}
