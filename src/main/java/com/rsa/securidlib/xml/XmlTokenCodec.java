/*
 * Interface for token XML handling: parse2 takes raw bytes and may throw XmlParseException,
 * getField, getFieldAt and getVersion return strings, and decodeField maps an encoded string to a
 * String.
 */
package com.rsa.securidlib.xml;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

public interface XmlTokenCodec
{
	public void parse2(byte[] data) throws InvalidParameterException, XmlParseException;

	public String getField(String name);
	
	public String getFieldAt(String name, int index);

	public String getVersion();
	
	public String decodeField(String encoded);
}
