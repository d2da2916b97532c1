/*
 * Extends the XML codec with getSections, which returns a token's matching sections as a Vector.
 * SdtidImporter requires its source to implement this interface.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.xml.XmlTokenCodec;

import java.util.Vector;

public interface SdtidSource extends XmlTokenCodec {
	public abstract Vector getSections(String tokenName,String name[],boolean firstOccurrenceOnly) throws InvalidParameterException;
}
