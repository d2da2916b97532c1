package com.pelvaro.client.deliveryservices.asynctasks.results;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;

/**
 * Class that represents the result of getting resources from
 * deliveryServices. It also stores a map of icon Urls to download.
 */
public class DSResourcesResult extends DeliveryServicesResult
{
	/**
	 * The raw HTTP entity from the resources call, kept for later parsing.
	 */
	public HttpEntity entity;

	/**
	 * A TreeMap, so its keys iterate in sorted order.
	 */
	public Map<String, List<Integer>> IconDownloadMap = new TreeMap<String, List<Integer>>();
}
