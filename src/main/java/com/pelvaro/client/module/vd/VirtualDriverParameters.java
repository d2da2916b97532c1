package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;

/**
 * Module parameters of a virtual driver: the channel it opens (streamName), the size of the
 * channel's buffer, the VDFLAGS_ bits, and whether the channel is framed (each virtual write comes
 * with its length first: the thinwire channel alone).
 */
public class VirtualDriverParameters extends ModuleParameters
{
	public final String streamName;
	public final int streamSize;
	public final boolean streamFramed;
	public final int vdFlags;

	public VirtualDriverParameters(String displayName, int minVersion, int maxVersion, String streamName, int streamSize, int vdFlags, int framed)
	{
		super(displayName, ICAModule.VIRTUAL_DRIVER, minVersion, maxVersion, null, null, null, 0, ICAModule.ANSI_ASCII_ENCODING);
		this.streamName = streamName;
		this.streamSize = streamSize;
		this.streamFramed = framed != 0;
		this.vdFlags = vdFlags;
	}
}
