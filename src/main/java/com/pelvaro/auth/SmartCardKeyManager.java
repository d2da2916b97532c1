package com.pelvaro.auth;

import javax.net.ssl.KeyManager;

/** Class only used to flag code that this KeyManager should be used when smart cards are
 * involved. The singleton instance of (a single pointer) is returned to permit pointer
 * comparisons */
public class SmartCardKeyManager implements KeyManager
{
	/**
	 * Created eagerly at class load, so getSingleton always returns the same non-null instance and
	 * callers may compare with ==.
	 */
	private static SmartCardKeyManager s_instance = new SmartCardKeyManager();

	/**
	 * Private so no second instance exists and identity comparison stays valid.
	 */
	private SmartCardKeyManager() { /* for singleton */ }

	/**
	 * @return The singleton instance of this class.
	 */
	public static SmartCardKeyManager getSingleton() { return s_instance; }
}
