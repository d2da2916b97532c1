/*
 * Maps the element at index pos of a signature transformation name array to a new object: position
 * 0 picks the digest, 1 the signature algorithm, 2 the padding. cl and params are unused.
 */
package com.rsa.jsafe;

class JA_ParseSign implements JA_ParseSpecificTrans {
	/* parse the private part of a transformation for a signature */
	@Override
	public Object getJavaObject(String[] names, int pos, 
 				    String cl, String[] params) {

		switch (pos) {
			case 0 :
				if (names[pos].startsWith("SHA1", 0)) {
					return new JA_SHA1();
				} else if (names[pos].startsWith("MD5", 0)) {
					return new JA_MD5();
				} else if (names[pos].startsWith("MD2", 0)) {
					return new JA_MD2();
				} else if (names[pos].startsWith("NoDigest", 0)) {
					return new JA_NoDigest();
				}
				break;
			case 1 :
 				if (names[pos].startsWith("RSA", 0)) {
					return new JA_RSA();
				} else if (names[pos].startsWith("X931RSA",0)) {
					return new JA_X931RSA();
				} else if (names[pos].startsWith("DSA",0)) {
					return new JA_DSA();
				}
				break;
			case 2 :
				if (names[pos].startsWith("PKCS1Block01Pad", 0)) {
					return new JA_PKCS1Block01Pad();
				} else if (names[pos].startsWith("X931Pad",0)) {
					return new JA_X931Pad();
				} else if (names[pos].startsWith("NoPad",0)) {
					return new JA_NoPad();
				}
				break;
			default :
				break;
		}

 	// Reached when pos is beyond 2 or no prefix matches, so callers get null rather than an
 	// exception.
 	return null;
 	}
}
