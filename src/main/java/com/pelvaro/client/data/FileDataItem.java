/*
 * Models a file entry that moves between a database cursor, an Android Bundle and a Parcel, using
 * the inherited DataItem fields plus the file extension. createFromCursor builds an item from one
 * row. toBundle and the Bundle constructor convert both ways through shared key constants.
 * writeToParcel pairs with readFromParcel, which CREATOR calls when Android rebuilds the item.
 * size is filled only from the cursor: neither the Bundle nor the Parcel form carries it.
 * dataAction hands the file to DataCore to be opened.
 */
package com.pelvaro.client.data;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FileDataItem extends DataItem implements Parcelable, Serializable
{
    /**
     * The file type, taken from the fileType column or the FILE_EXE key; it is the only field this
     * class adds to DataItem and is what getFileExtension returns.
     */
    public String extension;

    /**
     * Builds an item that carries only an id; every other field keeps its Java default until
     * something else fills it.
     */
    public FileDataItem(String id)
    {
        this.id = id;
    }

    public FileDataItem()
    {
    }

    /**
     * Reads every key toBundle writes except IS_FILE. By Bundle's defaults, a missing string key
     * yields null and a missing boolean key yields false. size is not read, so it stays null.
     */
    public FileDataItem(Bundle sourceBundle)
    {
        displayname = sourceBundle.getString(DISPLAY_NAME);
        filename = sourceBundle.getString(FILE_NAME);
        id = sourceBundle.getString(ID);
        parentid = sourceBundle.getString(PARENT_ID);
        grandparentid = sourceBundle.getString(GRAND_PARENT_ID);
        md5 = sourceBundle.getString(MD5);
        isFavorite = sourceBundle.getBoolean(IS_FAVORITE);
        parentsemanticpath = sourceBundle.getString(FILE_PATH);
        extension = sourceBundle.getString(FILE_EXE);
        creatorname = sourceBundle.getString(CREATOR_NAME);
        creatorlname = sourceBundle.getString(CREATOR_LNAME);
        creatorfname = sourceBundle.getString(CREATOR_FNAME);
        canupload = sourceBundle.getBoolean(CAN_UPLOAD);
        candownload = sourceBundle.getBoolean(CAN_DOWNLOAD);
        candelete = sourceBundle.getBoolean(CAN_DELETE);
        canview = sourceBundle.getBoolean(CAN_VIEW);
        creationdate = sourceBundle.getString(CREATION_DATE);
        streamid = sourceBundle.getString(STREAM_ID);
    }

    /**
     * Opens this file through DataCore, whereas FolderDataItem.dataAction hands a folder to
     * getAndDisplaydata instead.
     */
    public void dataAction(DataCore dataCore)
    {
        dataCore.getAndOpenFile(this, false);
    }

    /**
     * Entry point for CREATOR; all fields come from readFromParcel in the order writeToParcel
     * wrote them.
     */
    public FileDataItem(Parcel in)
    {
        readFromParcel(in);
    }

    public String getMD5()
    {
        return md5;
    }

    public boolean isFavorite()
    {
        return isFavorite;
    }

    public String getFileExtension()
    {
        return extension;
    }

    /**
     * Reads the row at the cursor's current position and does not move the cursor. Integer flag
     * columns become true only when exactly 1, so 2 or -1 read as false. The md5 field comes from
     * the mdfive column.
     */
    public static FileDataItem createFromCursor(Cursor cursor)
    {
        FileDataItem fileitem = new FileDataItem();
        fileitem.displayname = cursor.getString(cursor.getColumnIndex("displayName"));
        fileitem.filename = cursor.getString(cursor.getColumnIndex("fileName"));
        fileitem.id = cursor.getString(cursor.getColumnIndex("_id"));
        fileitem.parentid = cursor.getString(cursor.getColumnIndex("parentId"));
        fileitem.grandparentid = cursor.getString(cursor.getColumnIndex("grandParentId"));
        fileitem.creationdate = cursor.getString(cursor.getColumnIndex("creationDate"));
        fileitem.md5 = cursor.getString(cursor.getColumnIndex("mdfive"));
        // fileSize is read as a long and kept as decimal text, so 2048 becomes "2048".
        fileitem.size = new String(cursor.getLong(cursor.getColumnIndex("fileSize")) + "");
        fileitem.candownload = cursor.getInt(cursor.getColumnIndex("canDownload")) == 1;
        fileitem.canupload = cursor.getInt(cursor.getColumnIndex("canUpload")) == 1;
        fileitem.isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
        fileitem.parentsemanticpath = cursor.getString(cursor.getColumnIndex("filePath"));
        fileitem.extension = cursor.getString(cursor.getColumnIndex("fileType"));
        fileitem.canview = cursor.getInt(cursor.getColumnIndex("canView")) == 1;
        fileitem.candelete = cursor.getInt(cursor.getColumnIndex("canDelete")) == 1;
        fileitem.creatorname = cursor.getString(cursor.getColumnIndex("creatorName"));
        fileitem.creatorlname = cursor.getString(cursor.getColumnIndex("creatorLName"));
        fileitem.creatorfname = cursor.getString(cursor.getColumnIndex("creatorFName"));
        fileitem.streamid = cursor.getString(cursor.getColumnIndex("streamId"));
        return fileitem;
    }

    /**
     * Nothing written holds a file descriptor, so no content flags are set.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here is the wire format that readFromParcel reads back, so adding, removing
     * or moving a field must be done in both methods, or every later field lands in the wrong
     * slot. Booleans go out as 1 or 0 ints, and size is not written.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(displayname);
        dest.writeString(filename);
        dest.writeString(id);
        dest.writeString(parentid);
        dest.writeString(grandparentid);
        dest.writeString(md5);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeString(parentsemanticpath);
        dest.writeString(extension);
        dest.writeString(creatorname);
        dest.writeString(creatorlname);
        dest.writeString(creatorfname);
        dest.writeString(creationdate);
        dest.writeInt(candownload ? 1 : 0);
        dest.writeInt(canupload ? 1 : 0);
        dest.writeInt(canview ? 1 : 0);
        dest.writeInt(candelete ? 1 : 0);
        dest.writeString(streamid);
    }

    /**
     * Mirrors writeToParcel field for field; any int other than 1 reads back as false.
     */
    private void readFromParcel(Parcel in)
    {
        displayname = in.readString();
        filename = in.readString();
        id = in.readString();
        parentid = in.readString();
        grandparentid = in.readString();
        md5 = in.readString();
        isFavorite = (in.readInt() == 1) ? true : false;
        parentsemanticpath = in.readString();
        extension = in.readString();
        creatorname = in.readString();
        creatorlname = in.readString();
        creatorfname = in.readString();
        creationdate = in.readString();
        candownload = in.readInt() == 1;
        canupload = in.readInt() == 1;
        canview = in.readInt() == 1;
        candelete = in.readInt() == 1;
        streamid = in.readString();
    }

    /**
     * Lets Android rebuild single items and arrays of items from a Parcel.
     */
    public static final Parcelable.Creator<FileDataItem> CREATOR = new Parcelable.Creator<FileDataItem>()
    {
        public FileDataItem createFromParcel(Parcel in)
        {
            return new FileDataItem(in);
        }

        public FileDataItem[] newArray(int size)
        {
            return new FileDataItem[size];
        }
    };

    /**
     * Writes every key the Bundle constructor reads. IS_FILE is set to true so that a reader can
     * tell this Bundle from one made by FolderDataItem.toBundle, which sets it to false.
     */
    public Bundle toBundle()
    {
        Bundle fileBundle = new Bundle();
        fileBundle.putString(DISPLAY_NAME, displayname);
        fileBundle.putString(FILE_NAME, filename);
        fileBundle.putString(ID, id);
        fileBundle.putString(PARENT_ID, parentid);
        fileBundle.putString(GRAND_PARENT_ID, grandparentid);
        fileBundle.putString(MD5, md5);
        fileBundle.putBoolean(IS_FAVORITE, isFavorite);
        fileBundle.putString(FILE_PATH, parentsemanticpath);
        fileBundle.putString(FILE_EXE, extension);
        fileBundle.putString(CREATOR_NAME, creatorname);
        fileBundle.putString(CREATOR_LNAME, creatorlname);
        fileBundle.putString(CREATOR_FNAME, creatorfname);
        fileBundle.putBoolean(CAN_UPLOAD, canupload);
        fileBundle.putBoolean(CAN_DOWNLOAD, candownload);
        fileBundle.putBoolean(CAN_DELETE, candelete);
        fileBundle.putBoolean(CAN_VIEW, canview);
        fileBundle.putString(CREATION_DATE, creationdate);
        fileBundle.putString(STREAM_ID, streamid);
        fileBundle.putBoolean(IS_FILE, true);
        return fileBundle;
    }
}
