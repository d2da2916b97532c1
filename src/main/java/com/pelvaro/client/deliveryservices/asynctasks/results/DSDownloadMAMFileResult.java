package com.pelvaro.client.deliveryservices.asynctasks.results;

import com.pelvaro.client.pnagent.PublishedApplication;

import java.util.HashMap;

public class DSDownloadMAMFileResult extends DeliveryServicesResult
{
	/**
	 * Outcome codes for a MAM download. ERROR_SUCCESS is the success value.
	 */
	public enum DSMAMResult
	{
		ERROR_SUCCESS,
		ERROR_DOWNLOAD_FAILED,
		ERROR_INVALID_CMA_FILE,
		ERROR_FILE_IO_ERROR,
		ERROR_INVALID_APK_FILE,
		ERROR_INVALID_MANIFEST_FILE,
		ERROR_INVALID_SIGNATURES,
		ERROR_CANCELLED,
		ERROR_NO_ENCRYPTION_KEYS
	};

	public DSMAMResult				result;

	public String apkFilePath;
	public String tmpFilePath;

	// The package name of the associated application for the package.
	public String pkgname;

	/**
	 * A fresh map for each result, so certificates are never shared between results.
	 */
	public HashMap<Integer, String> certificates = new HashMap<Integer, String>();

	// The application in question
	public PublishedApplication app;

	// The row ID of the application in the database
	public int appRowId;
}
