/*
 * Shared log tag; implementing classes use TAG without qualifying it.
 */
package com.galrinex.android.credential.library;

public interface LogTag
{
	static final String TAG = "galriNex";
}
