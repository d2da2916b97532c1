package com.pelvaro.client.deliveryservices.accountservices.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The details of an account: its services and the name/value properties of its metadata.
 */
public class AccountDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
	public HashMap<String, String> properties = new HashMap<String, String>();
}
