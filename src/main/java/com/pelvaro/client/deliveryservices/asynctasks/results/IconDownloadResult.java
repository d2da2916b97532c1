package com.pelvaro.client.deliveryservices.asynctasks.results;

import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;

import java.util.List;

/**
 * Class that represents the result of downloading icons from a deliveryServices
 */
public class IconDownloadResult
{
	/**
	 * Used by icon download tasks; key is the single entry being reported and keys is the whole
	 * list.
	 */
	public List<Integer>		keys;

	public CitrixAuthChallenge	Challenge;

	public Integer				key;

	public byte[]				PngData;

	public String				imageBaseUrl;
}
