/*
 * Carries a vector of reader states as an internal command with code 512. It only stores and
 * returns the vector, and the no-argument constructor leaves the vector null until setReaderStates
 * is called.
 */
package com.pelvaro.client.module.vd.scard.commands;

import java.util.Vector;

public class SCardCmdReaderStatesUpdate extends Object implements SCardCmdInternal  
{
	// member variables
	private Vector<SCardReaderState> _readerStates;

	// constructors
	public SCardCmdReaderStatesUpdate ()
	{
		super();
	}
	
	public SCardCmdReaderStatesUpdate ( Vector<SCardReaderState> readerStates)
	{
		super();
		_readerStates = readerStates;
	}

	// accessors
	public int getCmdCode()
	{
		return 512;
	}
	
	public  Vector<SCardReaderState> getReaderStates()
	{
		return _readerStates;
	}

	// methods

	public void setReaderStates (Vector<SCardReaderState> readerStates)
	{
		_readerStates = readerStates;
	}
}
