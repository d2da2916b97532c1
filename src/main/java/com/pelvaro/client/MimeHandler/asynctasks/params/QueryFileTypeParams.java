package com.pelvaro.client.MimeHandler.asynctasks.params;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.pelvaro.client.pnagent.InMemoryICAFile;

/* Helper class to wrap up the parameters that are passed to the doInBackground() method */
public class QueryFileTypeParams {
	public String mimeType;
	/**
	 * Despite the name this is a URI; it is opened through contentResolver and becomes the
	 * result's content location.
	 */
	public Uri contentString;
	public ContentResolver contentResolver;
	public String icaFile; 
	public boolean smartcardServiceDetected;
	/**
	 * Only read for RSA tokens.
	 */
	public Context context; //required in order to get cache directory to create a file.
	public InMemoryICAFile inMemoryIcaFile;
}
