/*
 * Lets a producer be told which DataConsumer receives the packets it emits.
 */
package com.pelvaro.vpn.stackdriver;

public interface DataProvider
{
	public void setDataConsumer(DataConsumer consumer);
}
