/*
 * Receiver of packets in a driver chain; endConsuming reports completion with one of the ERR
 * status codes below and a cause.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

public interface DataConsumer
{
	public static final int ERR_NORMAL=0;
	public static final int ERR_EXCEPTION=1;
	public static final int ERR_INTERNAL=2;
	public void warn(Throwable cause);
    public void consumeData(DataPacket data) throws Exception;
	public void endConsuming(int status, Throwable cause);
}
