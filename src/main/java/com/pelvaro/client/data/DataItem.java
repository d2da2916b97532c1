/*
 * Abstract base for files and folders. It is a serializable set of public fields (item, parent and
 * grandparent ids, names, creator details, permission flags, size, md5 and more) with plain
 * getters, plus string name constants. Subclasses supply toBundle and dataAction, which receives a
 * DataCore. The size is stored as text and becomes a number only through getSizeInBytes.
 */
package com.pelvaro.client.data;

import android.os.Bundle;
import android.util.Log;

import com.pelvaro.client.Util;

import java.io.Serializable;

/**
 * Represents the generic extendable DataItem that can be files or folders of any extensions
 */
public abstract class DataItem implements Serializable {

	/**
	 * These names are public static but not final, so an assignment anywhere would change them for
	 * every user.
	 */
	public static String ID = "id";
	public static String PARENT_ID = "parentid";
	public static String PARENT_NAME = "parentname";
	public static String GRAND_PARENT_ID = "grandparentid";
	public static String TYPE = "type";
	public static String DISPLAY_NAME = "displayname";
	public static String SIZE = "size";
	public static String CREATOR_NAME = "creatorname";
	public static String CAN_UPLOAD = "canupload";
	public static String CAN_DOWNLOAD = "candownload";
	public static String CAN_DELETE = "candelete";
	public static String CREATION_DATE = "creationdate";
	public static String FILE_NAME = "filename";
	public static String DETAILS = "details";
	public static String MD5 = "md5";
	public static String IS_FAVORITE = "isfavorite";
	public static String FILE_PATH = "filepath";
	public static String FILE_EXE = "extension";
	public static String IS_FULLY_FETCHTED = "isFullyFetched";
	public static String IS_FILE = "isFiledataItem";
	public static String PROGENY_EDIT_DATE = "progenyeditdate";
	public static String CAN_VIEW = "canview";
	public static String CREATOR_LNAME = "creatorlname";
	public static String CREATOR_FNAME = "creatorfname";
	public static String IS_OWNER = "isowner";
	public static String CAN_MANAGE_PERMISSIONS = "canmanagepermissions";
	public static String FILE_COUNT = "filecount";
	public static String DATA_FLAG = "dataflag";
	public static String STREAM_ID = "streamId";
	
	
	/**
	 * All fields are public and mutable and are written with the object by Java serialization, so
	 * renaming or retyping one changes the serialized form.
	 */
	public String   id;         		
	public String 	parentid;   		
	public String 	grandparentid;  	
	public String 	parentname; 		
	public String 	type;       		
	public String 	displayname;      
	/**
	 * Raw size text; read it through getSizeInBytes to get a number.
	 */
	public String 	size;       		
	public String 	creatorname;  
	public String	progenyeditdate;
	
	public String	creatorlname;
	public String	creatorfname;
	public boolean	isowner;
	public boolean	canmanagepermissions;		
	public boolean 	canupload;    		
	public boolean 	candownload;  		
	public boolean 	candelete;    		
	public String 	creationdate; 		
	public String 	filename;     		
	public String 	details;      		
	public String 	md5;   		
	public boolean 	isFavorite;    		
	public String 	parentsemanticpath;
	public boolean  canview;
	public String	streamid;
	public String	filecount;
	
	
	public String getDisplayName(){
		return displayname;
	}

	public String getId(){
		return id;
	}

	public String getParentId(){
		return parentid;
	}
	
	public String getgrandParentId(){
		return grandparentid;
	}
	
	public String getCreationDate(){
		return creationdate;
	}

	/**
	 * Returns -1 when Util.isNullOrEmptyString accepts size. It also returns -1 when the text is
	 * not a valid long, because retValue keeps its starting -1 after the NumberFormatException is
	 * logged. Example: "2048" gives 2048, and "12kb" gives -1. The cache helper uses this value
	 * directly as a byte count.
	 */
	public long getSizeInBytes(){
		long retValue = -1;
		try{
			if(Util.isNullOrEmptyString(size))
				retValue = -1;
			else 
				retValue = Long.parseLong(size);
		}
		catch (NumberFormatException e){
			Log.e("DataItem", e.getMessage());
		}
		
		return retValue;
	}

	public boolean canDownload(){
		return candownload;
	}

	public boolean canUpload(){
		return canupload;
	}

	public boolean canDelete(){
		return candelete;
	}

	public String getFileName(){
		return filename;
	}

	/**
	 * Returns the parent semantic path field, not the file name.
	 */
	public String getFilePath(){
		return parentsemanticpath;
	}

	/**
	 * Each concrete subclass decides how it is packed into a Bundle and what dataAction does with
	 * the given DataCore.
	 */
	public abstract Bundle toBundle();
	public abstract void dataAction(DataCore dataCore);

	public boolean canView(){
		return canview;
	}
	
	public String getCreatorName()
	{
	    return creatorname;
	}
	
	public String getCreatorLName()
	{
	    return creatorlname;
	}
	
	public String getCreatorFName()
	{
	    return creatorfname;
	}
	
	public boolean isOwner()
	{
	    return isowner;
	}

	public boolean canManagePermissions()
	{
	    return canmanagepermissions;
	}
	
	public String getStreamId()
	{
	    return streamid;
	}
	
	
}
