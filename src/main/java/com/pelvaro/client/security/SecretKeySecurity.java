/*
 * Holds the algorithm, salt, iteration count and password-source codes shared by the encryptor and
 * decryptor, which must agree on all of them to read each other's output.
 */
package com.pelvaro.client.security;

public class SecretKeySecurity {

	protected static final String KEY_FACTORY = "PBEWITHSHA-256AND256BITAES-CBC-BC";
	protected static final byte[] SECRET_KEY_SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	protected static final int KEY_ITERATION_COUNT = 1024;

	public static final int PASSWORD_IV_TYPE_UNDEFINED = 0;
	public static final int PASSWORD_IV_TYPE_ANDROID_ID = 1;
	public static final int PASSWORD_IV_TYPE_SERIAL = 2;
	public static final int PASSWORD_IV_TYPE_BUILTIN = 3;

	protected static final String PASSWORD_IV_BUILTIN = "BUILTIN_PASSWORD_IV_PLACEHOLDER";

	protected String m_IV;
	/**
	 * Stays PASSWORD_IV_TYPE_UNDEFINED (0) until a subclass has a ready cipher.
	 */
	protected int m_IVType;

	public int getEncryptionIVType() {

		return (m_IVType);
	}
}
