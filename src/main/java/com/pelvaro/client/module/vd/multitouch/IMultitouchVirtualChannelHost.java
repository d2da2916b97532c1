package com.pelvaro.client.module.vd.multitouch;

/**
 * The session side of the multi-touch channel: told whether the host takes touch input, and
 * handed the callback that sends touches once the binding is committed.
 */
public interface IMultitouchVirtualChannelHost
{
	void setMultitouchSupport(boolean multitouchEnabled);

	void setMtVcEventsCallback(IMtVcTouchEventsCallback eventsCallback);
}
