/*
 * A mutable holder for a supportability command header: byte count, command id, flag bit mask and
 * execution context. It provides getters, setters and toString() for logging. It does no parsing
 * or serialization itself, so callers fill it in and read it.
 */
package com.pelvaro.client.module.vd.supportability;

public class SupportabilityCmdHeader
{
	private int byteCount;

	private byte commandId;

	/**
	 * Java bytes are signed, so a mask or command id of 0x80 or above reads back as negative, and
	 * toString() prints the signed value.
	 */
	private byte flagBitMask;

	private int executionContext;

	public int getByteCount()
	{
		return byteCount;
	}

	public byte getCommandId()
	{
		return commandId;
	}

	public int getExecutionContext()
	{
		return executionContext;
	}

	public byte getFlagBitMask()
	{
		return flagBitMask;
	}

	public void setByteCount(int byteCount)
	{
		this.byteCount = byteCount;
	}

	public void setCommandId(byte commandId)
	{
		this.commandId = commandId;
	}

	public void setExecutionContext(int executionContext)
	{
		this.executionContext = executionContext;
	}

	public void setFlagBitMask(byte flagBitMask)
	{
		this.flagBitMask = flagBitMask;
	}

	@Override
	public String toString()
	{
		return "SupportabilityCmdHeader{" + "byteCount=" + byteCount + ", commandId=" + commandId + ", flagBitMask=" + flagBitMask + ", executionContext=" + executionContext + '}';
	}
}
