/*
 * Decrypts buffers in place through a native method; the static block loads the native library
 * when the class first initializes.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.util.LogFacade;
import com.pelvaro.util.NativeReducerLoader;

class NativeDecryptor
{

	public static native byte unencrypt(byte[] buf, int offset, int length, byte keySeed, byte lrb);

	static
	{
		// Extract and load the native library
		LogFacade.verbose("NativeDecryptor", "Loading libraries");
		NativeReducerLoader.Companion.getInstance();
	}

	
}
