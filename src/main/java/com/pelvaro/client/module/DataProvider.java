package com.pelvaro.client.module;

/**
 * A DataProvider hands the data it reads on to a DataConsumer.
 */
public interface DataProvider
{
	/**
	 * Sets the next stage that receives this provider's output.
	 */
	void setDataConsumer(DataConsumer consumer);
}
