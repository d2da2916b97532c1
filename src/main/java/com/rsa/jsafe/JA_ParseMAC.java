/*
 * Maps the element at index pos of a MAC transformation name array to a new algorithm object by
 * prefix match. cl and params are ignored, and any unmatched name or position yields null.
 */
package com.rsa.jsafe;

class JA_ParseMAC implements JA_ParseSpecificTrans {
	/* parse the private part of a transformation for a MAC */
	@Override
	public Object getJavaObject(String[] names, int pos, 
 				    String cl, String[] params) {

		switch (pos) {
			case 0 :
				if (names[pos].startsWith("HMAC", 0)) {
					return new JA_HMAC();
				}
				break;
			case 1 :
 				if (names[pos].startsWith("SHA1", 0)) {
					return new JA_SHA1();
				} else if (names[pos].startsWith("MD5", 0)) {
					return new JA_MD5();
				}
				break;
			case 2 :
				if (names[pos].startsWith("PKCS12V1PBE", 0)) {
					return new JA_PKCS12V1PBE();
				}
				break;
			default :
				break;
		}

 	return null;
 	}
}
