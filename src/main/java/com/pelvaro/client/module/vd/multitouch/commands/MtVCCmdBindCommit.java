package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Map;

/**
 * The host's final choice of capabilities (command 1); after it the driver hands its touch callback to the session. After the header: a capability list.
 */
public class MtVCCmdBindCommit implements MtVCHost2ClientCommand
{
	private final MtVdCommandHeader m_commandHeader;
	private final Map<Integer, WireCap> m_caps;

	public MtVCCmdBindCommit(MtVdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
	{
		m_commandHeader = commandHeader;
		m_caps = MtVcUtil.generateCapsFromWire(vStream);
	}

	@Override
	public MtVdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	/** @return the capabilities by capability id. */
	public Map<Integer, WireCap> getCaps()
	{
		return m_caps;
	}
}
