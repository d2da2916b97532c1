package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Hashtable;

/**
 * Host offers its capabilities; the client answers with a bind response. Command 1; after the header: a capability list.
 */
public class MRVCCmdBindRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	private Hashtable<Integer, WireCap> m_caps;

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_caps = MrVcUtil.generateCapsFromWire(vStream);
	}

	/**
	 * @return the capabilities by capability id.
	 */
	public Hashtable<Integer, WireCap> getCaps()
	{
		return m_caps;
	}
}
