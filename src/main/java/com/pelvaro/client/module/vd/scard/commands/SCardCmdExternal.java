package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * A smart-card command that travels on the channel: requests are read from the stream after their
 * header, replies write themselves to it.
 */
public interface SCardCmdExternal
{
	int getCmdCode();

	SCardVdHeader getHeader();

	void initialize(SCardVdHeader header, VirtualStream stream) throws IOException;

	void send(VirtualStream stream) throws IOException;
}
