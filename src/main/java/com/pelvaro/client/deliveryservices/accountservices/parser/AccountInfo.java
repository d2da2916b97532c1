/*
 * Holds one account element's fields as read by AccountRecordParser.
 */
package com.pelvaro.client.deliveryservices.accountservices.parser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One account of an account record.
 */
public class AccountInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String description;
	public boolean published;
	public String contentHash;
	/**
	 * The parser adds at most one entry here per account, and none when the account has no details
	 * element.
	 */
	public ArrayList<AccountDetails> details = new ArrayList<AccountDetails>();
}
