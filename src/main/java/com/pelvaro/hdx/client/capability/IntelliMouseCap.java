package com.pelvaro.hdx.client.capability;

/**
 *
 * Capability class used for IntelliMouse
 */
public class IntelliMouseCap extends Capability
{
	public static final int MOUSE_WHEEL  = 1;

	/**
	 * Derived from featuresMask by setupWheelStatus, and never cleared afterwards.
	 */
	private boolean mouseWheel = false;

	private int featuresMask;

	/**
	 * Constructor
	 * @param data
	 * @param offset
	 */
	public IntelliMouseCap(byte[] data, int offset)
	{
		gID = 4; // mouse capability id
		featuresMask = Capability.readUInt2(data, offset+4);

		setupWheelStatus();
	}

	/**
	 * Constructor
	 */
	public IntelliMouseCap(int vers)
	{
		gID = 4;
		featuresMask = vers;

		setupWheelStatus();
    }
	/**
	 * Method setupWheelStatus.
	 */
	private void setupWheelStatus()
	{
		// Only sets the flag to true, never back to false, so callers rely on the field's initial
		// false.
		if( (featuresMask & MOUSE_WHEEL) == MOUSE_WHEEL ) mouseWheel = true;
	}

	/**
	 * Determines whether mouse scroll wheel is supported.
	 * @return boolean - true if the scroll wheel is supported.
	 */
	public boolean canDoMouseWheel()
	{
		return mouseWheel;
	}

	/**
	 * Method equals.
	 * @param cap
	 * @return boolean
	 */
	public boolean equals(Capability cap)
	{
		// Compares only the wheel flag, so masks that differ in other bits still count as equal.
		return (	(cap instanceof IntelliMouseCap) &&
						((IntelliMouseCap)cap).mouseWheel == mouseWheel &&
						((IntelliMouseCap)cap).gID == gID );
	}

	/**
	 * Method getBytes.
	 * @return byte[]
	 */
	public byte[] getBytes()
	{
		byte[] bytes = new byte[6];

		int id = gID;
		bytes[0] = 6;
		bytes[1] = 0;
		bytes[2] = (byte)id;
		bytes[3] = 0;

		bytes[4] = (byte)(featuresMask & 0x000000FF);
		bytes[5] = (byte)((featuresMask >>> 8) & 0x000000FF);

		return bytes;
	}

	/**
	 * Method getID.
	 * @return int
	 */
	public int getID()
	{
		return gID;
	}

	/**
	 * Method negotiate.
	 * @param cap
	 * @return Capability
	 */
	public Capability negotiate(Capability cap)
	{
		if(cap instanceof IntelliMouseCap)
		{
			IntelliMouseCap other = (IntelliMouseCap) cap;
			// Features are the AND of both masks, so the wheel stays on only if both sides set bit
			// 0.
			return new IntelliMouseCap(featuresMask & other.featuresMask);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Method size.
	 * @return int
	 */
	public int size()
	{
		return 6;
	}
}
