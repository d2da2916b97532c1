/*
 * Holds URL path pieces for a store service, built into longer paths by concatenation.
 */
package com.pelvaro.client.deliveryservices;

public class DeliveryServicesPaths {

	public static final String DS_DEFAULT_PATH = "/Citrix/store";

	public static final String DISCOVERY_PATH = "discovery";

	/**
	 * Joins the default store path and the discovery segment with a slash.
	 */
	public static final String DS_DEFAULT_PATH_DISCOVERY = DS_DEFAULT_PATH + "/" + DISCOVERY_PATH;

	/**
	 * Starts with a slash, unlike DISCOVERY_PATH, so it appends directly to a base path.
	 */
	public static final String RESOURCES_AUTO_PROVISION_PATH_V2 = "/resourceswithautoprovision/v2";

	public static final String RESOURCES_PATH = "/resources/v2";
}
