/*
 * Static creators for two kinds of ProfileProxy, one backed by a database row and one backed by an
 * in-memory ICA file. Every call builds a new instance; nothing is cached.
 */
package com.pelvaro.client.profilemanager.profileproxy;

import com.pelvaro.client.pnagent.InMemoryICAFile;
import com.pelvaro.client.profilemanager.HDXProfileDatabase;

/**
 * This class creates new ProfileProxy objects.
 */
public class ProfileProxyFactory
{
	/**
	 * Any InvalidProfileException raised while building the database-backed proxy reaches the
	 * caller.
	 */
	public static ProfileProxy createProfileProxy( int profileId, HDXProfileDatabase db) throws InvalidProfileException
	{
		DatabaseBackedProfileProxy proxy = new DatabaseBackedProfileProxy( profileId, db);

		return proxy;
	}

	public static ProfileProxy createIcaFileBasedProfileProxy( InMemoryICAFile icaFile)
	{
		IcaFileBasedProfileProxy proxy = new IcaFileBasedProfileProxy( icaFile);

		return proxy;
	}
}
