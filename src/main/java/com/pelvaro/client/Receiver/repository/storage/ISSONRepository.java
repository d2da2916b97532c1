/*
 * Declares storage for workspace sign-on strings. Each of five values has a setter that takes a
 * non-null string and returns a boolean, and a matching getter that returns a String. One further
 * call clears workspace data and returns an int.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

public interface ISSONRepository
{
	public boolean setAthenaPrimaryToken(@NonNull final String value);

	public boolean setAthenaAuthDomain(@NonNull final String value);

	public boolean setAthenaSecondaryTokenShareFile(@NonNull final String value);

	public boolean setActiveWorkSpaceStoreAddress(@NonNull final String value);

	public boolean setShareFileData(@NonNull final String value);

	public String getAthenaPrimaryToken();

	public String getActiveWorkSpaceStoreAddress();

	public String getAthenaAuthDomain();

	public String getAthenaSecondaryTokenShareFile();

	public String getShareFileData();

	public int clearWorkspaceData();
}
