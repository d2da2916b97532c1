/*
 * Describes the ten columns of the tokens table. Each constant carries the SQL column name, a
 * zero-based index and an SQL type name taken from SqlType. TokenDatabaseHelper.onCreate builds
 * its CREATE TABLE statement from these names and types, in the same order as the indexes 0 to 9.
 */
package com.rsa.securidlib.android.deviceid;

public enum TokenColumn
{
	SERIAL_NUMBER("SERIALNUMBER", 0, SqlType.SQL_TEXT.getSqlName()),
	NICKNAME("NICKNAME", 1, SqlType.SQL_TEXT.getSqlName()),
	EXPIRATION_DATE("EXPIRATIONDATE", 2, SqlType.SQL_TEXT.getSqlName()),
	PIN_TYPE("PINTYPE", 3, SqlType.SQL_INTEGER.getSqlName()),
	PRN_PERIOD("PRNPERIOD", 4, SqlType.SQL_INTEGER.getSqlName()),
	PRN_LENGTH("PRNLENGTH", 5, SqlType.SQL_INTEGER.getSqlName()),
	ROOT_SEED("ROOTSEED", 6, SqlType.SQL_BLOB.getSqlName()),
	OTP_MODE("OTPMODE", 7, SqlType.SQL_INTEGER.getSqlName()),
	DEVICE_BINDING_DATA("DEVICEBINDINGDATA", 8, SqlType.SQL_TEXT.getSqlName()),
	TOKEN_HASH("TOKENHASH", 9, SqlType.SQL_BLOB.getSqlName());

	private final String columnName;
	/**
	 * Equals ordinal() for every constant as declared; reordering the constants would change
	 * ordinal() but not this value.
	 */
	private final int columnIndex;
	private final String columnType;

	private TokenColumn(String name, int index, String type)
	{
		this.columnName = name;
		this.columnIndex = index;
		this.columnType = type;
	}

	public int getColumnIndex()
	{
		return this.columnIndex;
	}

	public String getColumnName()
	{
		return this.columnName;
	}

	public String getColumnType()
	{
		return this.columnType;
	}
}
