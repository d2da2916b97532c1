/*
 * Holds a map from string keys to lists of strings, nothing more.
 */
package com.pelvaro.client.deliveryservices.parser;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionData
{
	public HashMap<String, ArrayList<String>> m_propertyHashMap = new HashMap<String, ArrayList<String>>();
}
