/*
 * Holds fixed string keys and labels for web view actions, navigation and downloads, plus labels
 * for download size ranges. The action and label keys are public fields and also have matching
 * static getters. The download keys and size labels are private and reachable only through their
 * getters. Nothing here holds state, and the abstract class has no instance members.
 */
package com.pelvaro.client.Receiver.ui;

public abstract class WebViewStrings
{
	public static final String actionOpen = "WebView_Action_Open";
	public static final String actionOpenInContent = "WebView_Action_Open_InContent";
	public static final String actionCopy = "WebView_Action_Copy";
	public static final String actionShare = "WebView_Action_Share";
	public static final String actionType = "WebView_Action_Type";
	public static final String navActionType = "WebView_Nav_Action_Type";
	public static final String actionNavBack = "WebView_Action_Nav_back";
	public static final String actionNavForward = "WebView_Action_Nav_forward";

	public static final String labelOpen = "Open";
	public static final String labelCopy = "Copy";
	public static final String labelShare = "Share";

	/**
	 * These download keys are reachable only through getActionDownload, getActionDownloadType,
	 * getDownloadFileType and getDownloadFileSize.
	 */
	private static final String actionDownload = "WebView_Action_Download";
	private static final String actionDownloadType = "WebView_Action_Download_Type";
	private static final String downloadFileType = "Download_File_Type";
	private static final String downloadFileSize = "Download_File_Size";

	/**
	 * Four size-bucket labels from small to huge; the class does not map a byte count to a bucket
	 * itself.
	 */
	private static final String sizeSmall = "0-10mb";
	private static final String sizeMedium = "10-100mb";
	private static final String sizeLarge = "100-500mb";
	private static final String sizeHuge = ">500mb";



	/**
	 * Each getter returns its constant unchanged, so callers can use either the getter or the
	 * public field where one exists.
	 */
	public static final String getDownloadFileSize() {
		return downloadFileSize;
	}

	public static final String getDownloadFileType() {
		return downloadFileType;
	}


	public static final String getSizeSmall() {
		return sizeSmall;
	}


	public static final String getSizeLarge() {
		return sizeLarge;
	}

	public static final String getSizeMedium() {
		return sizeMedium;
	}

	public static final String getSizeHuge() {
		return sizeHuge;
	}


	public static final String getActionCopy() {
		return actionCopy;
	}

	public static final String getLabelCopy() {
		return labelCopy;
	}

	public static final String getActionDownload() {
		return actionDownload;
	}

	public static final String getActionDownloadType() {
		return actionDownloadType;
	}

	public static final String getActionNavBack() {
		return actionNavBack;
	}

	public static final String getActionNavForward() {
		return actionNavForward;
	}

	public static final String getActionOpen() {
		return actionOpen;
	}

	public static final String getActionOpenInContent() {
		return actionOpenInContent;
	}

	public static final String getLabelOpen() {
		return labelOpen;
	}

	public static final String getActionShare() {
		return actionShare;
	}

	public static final String getLabelShare() {
		return labelShare;
	}

	public static final String getActionType() {
		return actionType;
	}

	public static final String getNavActionType() {
		return navActionType;
	}

}
