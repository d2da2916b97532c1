/*
 * Names the XmlTokenCodec type that CtkipClient uses for its decodeField and getFieldAt lookups,
 * and adds no members of its own.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.xml.XmlTokenCodec;

public interface CtkipXmlParser extends XmlTokenCodec {

}
