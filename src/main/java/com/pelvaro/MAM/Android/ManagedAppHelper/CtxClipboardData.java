package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.os.Parcelable;

public class CtxClipboardData {
	
	public Parcelable mClipdata;	// Contents of the clipboard
	public CharSequence mClipText;
	public long mTimestamp; 		// Time of the copy
	public String mSecurityGroup;			// Owner application Security Group of the clip

	public CtxClipboardData() {
		mClipdata = null;
		mClipText = null;
		mTimestamp = 0;
		mSecurityGroup = "";
	}
}
