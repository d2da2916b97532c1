/*
 * Declares an RC2 secret key whose bit length defaults to 128 when -1 is requested.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public class JA_RC2Key extends JSAFE_SecretKey implements Cloneable, Serializable {

	public JA_RC2Key() {
		super("RC2", 1, 1024);
	}
	
	@Override
	int getKeyBitLength(int keyBitLength) {
		int newBitLength = keyBitLength;
		
		if(keyBitLength == -1) {
			newBitLength = 128;
		}
		return newBitLength;
		
	}	
}
