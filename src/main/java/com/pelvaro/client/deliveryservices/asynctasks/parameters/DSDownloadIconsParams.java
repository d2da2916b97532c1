/*
 * Pairs a profile database with a map from strings to integer lists for an icon download task;
 * both references are stored as given.
 */
package com.pelvaro.client.deliveryservices.asynctasks.parameters;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.List;
import java.util.Map;

public class DSDownloadIconsParams
{
	public DSDownloadIconsParams(ProfileDatabase db, Map<String, List<Integer>> downloadMap)
	{
		this.db = db;
		this.downloadMap = downloadMap;
	}

	public ProfileDatabase				db;

	public Map<String, List<Integer>>	downloadMap;
}
