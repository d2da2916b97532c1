/*
 * Opens the SQLite database "securidDB" at schema version 2. On first use it creates the tokens
 * table from TokenColumn and a three-column datas table; it migrates datas from version 1. One
 * instance is shared through getInstance. An optional DeviceIdStore2 callback, registered with
 * setCallback, is given the open database after creation (ensureIds) and after the 1-to-2
 * migration (migrateIds). It must be registered before the database is first opened for those
 * calls to happen, and a DeviceIDInaccessibleException it throws is caught so the schema work
 * stands.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

class TokenDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "securidDB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new versions; onUpgrade
	 * acts only on 1 to 2.
	 */
	private static final int DB_VERSION = 2;
	private static TokenDatabaseHelper instance = null;
	/**
	 * Null means creation and upgrade run without the identifier steps; setCallback may replace it
	 * at any time.
	 */
	private DeviceIdStore2 callback = null;

	/**
	 * Keeps the Context from the first call; later calls return the same helper whatever Context
	 * they pass.
	 */
	static TokenDatabaseHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new TokenDatabaseHelper(context);
		return instance;
	}

	void setCallback(DeviceIdStore2 callback)
	{
		this.callback = callback;
	}

	private TokenDatabaseHelper(Context context)
	{
		// A null CursorFactory selects the default cursor implementation.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String serialNumberName = TokenColumn.SERIAL_NUMBER.getColumnName();
		String serialNumberType = TokenColumn.SERIAL_NUMBER.getColumnType();

		String nickNameName = TokenColumn.NICKNAME.getColumnName();
		String nickNameType = TokenColumn.NICKNAME.getColumnType();

		String expirationDateName = TokenColumn.EXPIRATION_DATE.getColumnName();
		String expirationDateType = TokenColumn.EXPIRATION_DATE.getColumnType();

		String pinTypeName = TokenColumn.PIN_TYPE.getColumnName();
		String pinTypeType = TokenColumn.PIN_TYPE.getColumnType();

		String prnPeriodTypeName = TokenColumn.PRN_PERIOD.getColumnName();
		String prnPeriodTypeType = TokenColumn.PRN_PERIOD.getColumnType();

		String prnLengthTypeName = TokenColumn.PRN_LENGTH.getColumnName();
		String prnLengthTypeType = TokenColumn.PRN_LENGTH.getColumnType();

		String rootSeedName = TokenColumn.ROOT_SEED.getColumnName();
		String rootSeedType = TokenColumn.ROOT_SEED.getColumnType();

		String otpModeName = TokenColumn.OTP_MODE.getColumnName();
		String otpModeType = TokenColumn.OTP_MODE.getColumnType();

		String deviceBindingDataName = TokenColumn.DEVICE_BINDING_DATA.getColumnName();
		String deviceBindingDataType = TokenColumn.DEVICE_BINDING_DATA.getColumnType();

		String tokenHashName = TokenColumn.TOKEN_HASH.getColumnName();
		String tokenHashType = TokenColumn.TOKEN_HASH.getColumnType();

		// Every column is NOT NULL and SERIALNUMBER is the primary key, so a second row with the
		// same serial number is refused.
		db.execSQL("create table tokens " +
				"(" + serialNumberName + " " + serialNumberType + " primary key not null," +
				nickNameName + " " + nickNameType + " not null," +
				expirationDateName + " " + expirationDateType + " not null," +
				pinTypeName + " " + pinTypeType + " not null," +
				prnPeriodTypeName + " " + prnPeriodTypeType + " not null," +
				prnLengthTypeName + " " + prnLengthTypeType + " not null," +
				rootSeedName + " " + rootSeedType + " not null," +
				otpModeName + " " + otpModeType + " not null," +
				deviceBindingDataName + " " + deviceBindingDataType + " not null," +
				tokenHashName + " " + tokenHashType + " not null" +
				");");

		// The datas columns are nullable blobs, one per identifier kind: IMEI, MAC and alternate
		// IMEI.
		db.execSQL("create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,KEYVALUEALTIMEI blob  null);");

		// The callback receives db directly, so it can write into the database that is still being
		// created.
		if (callback != null)
		{
			try
			{
				callback.ensureIds(db);
			}
			catch (DeviceIDInaccessibleException e)
			{
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any other version pair leaves the schema as it is.
		if ((oldVersion == 1) && (newVersion == 2))
		{
			// Version 1 kept a single DATAVALUE column; it moves into KEYVALUEIMEI
			db.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");

			// The single version 1 value fills KEYVALUEIMEI; the MAC and alternate IMEI columns
			// start as null.
			db.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");

			// datas is rebuilt through the temporary copy, so it ends with the version 2 columns
			// and keeps its rows.
			db.execSQL("drop table datas;");
			db.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");

			db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");
			db.execSQL("drop table datas_temp;");

			if (callback != null)
			{
				try
				{
					// Runs after the rows are copied back, so the callback sees the migrated data.
					callback.migrateIds(db);
				}
				catch (DeviceIDInaccessibleException e)
				{
				}
			}
		}
	}
}
