package com.pelvaro.client.deliveryservices.accountservices.parser;

import com.pelvaro.client.deliveryservices.servicerecord.parser.StoreInfo;

import java.io.Serializable;

/**
 * One annotated service of an account: the store its service record describes.
 */
public class ServiceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public StoreInfo serviceRecord;

	public ServiceInfo(StoreInfo serviceRecord)
	{
		this.serviceRecord = serviceRecord;
	}
}
