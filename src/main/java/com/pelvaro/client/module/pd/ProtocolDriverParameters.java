package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.ICAModule;
import com.pelvaro.client.module.ModuleParameters;

/**
 * Module parameters of a protocol driver; protocolClass is the driver's handle in the init response
 * (9 framing, 11 encryption).
 */
public class ProtocolDriverParameters extends ModuleParameters
{
	public final int protocolClass;

	public ProtocolDriverParameters(String displayName, int minVersion, int maxVersion, String moduleName, int protocolClass)
	{
		super(displayName, ICAModule.PROTOCOL_DRIVER, minVersion, maxVersion, moduleName, null, null, 0, ICAModule.ANSI_ASCII_ENCODING);
		this.protocolClass = protocolClass;
	}
}
