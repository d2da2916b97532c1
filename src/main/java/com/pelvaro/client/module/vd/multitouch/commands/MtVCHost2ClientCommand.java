package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;

/**
 * A command the host sent on the multi-touch channel, read from the stream when it is created and
 * queued for the driver's worker thread.
 */
public interface MtVCHost2ClientCommand
{
	MtVdCommandHeader getVdCommandHeader();
}
