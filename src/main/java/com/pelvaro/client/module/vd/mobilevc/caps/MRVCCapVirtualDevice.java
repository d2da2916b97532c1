package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Client's capabilities for MobileVC are reported through this capability.
 */
public class MRVCCapVirtualDevice extends WireCap
{
	/**
	 * Six bytes in total: the capability head written by VDCapHead.serialize followed by the
	 * 2-byte flags field; getSize and serialize must agree on this.
	 */
	private static final int CAP_SIZE = 6;

	/**
	 * 2 byte unsigned
	 */
	private int m_vdoFlags;

	public int getM_vdoFlags()
	{
		return m_vdoFlags;
	}

	@Override
	public int getSize()
	{
		return CAP_SIZE;
	}

	public void setM_vdoFlags(int vdoFlags)
	{
		m_vdoFlags = vdoFlags;
	}

	public static MRVCCapVirtualDevice createFromStream(VirtualStream stream) throws EOFException 
	{
		MRVCCapVirtualDevice instance = new MRVCCapVirtualDevice();
		// Reads exactly two bytes; an EOFException propagates if the stream ends before the flags
		// field.
		instance.setM_vdoFlags(stream.readInt2());

		return instance;
	}

	/**
	 * @return the position after the written capability
	 */
	@Override
	public int serialize(byte[] buf, int pos) 
	{
		// 18 is the virtual device capability id
		int s = VDCapHead.serialize(buf, pos, 18, CAP_SIZE);
		// Only the low 16 bits of m_vdoFlags are meaningful on the wire, since the field is 2
		// bytes unsigned.
		return ArrayWriter.writeInt2(buf, s, m_vdoFlags);
	}

	@Override
	public String toString()
	{
		String rval = "CAPID_VIRTUAL_DEVICE VDO Flags = ";
		// bit 0: virtual device support
		if ((m_vdoFlags & 1) != 0)
		{
			rval += "CMP_VIRTUAL_DEVICE_SUPPORT";
		}
		return rval;
	}

}
