package com.pelvaro.client.networkmonitor;

import android.util.Log;

import com.pelvaro.client.LogHelper;

import java.util.Arrays;

public class NetworkLatencyMonitor {

	private int m_latencyHistory [];
	
	private int m_effectiveLatency;

	private int m_totalLatency;
	private int m_totalPings;
	
	private static final int LAST_LATENCY_HISTORY_TABLE_SIZE = 8;
	private final static String TAG="NetworkLatencyMonitor";


	public NetworkLatencyMonitor( )
	{
		m_latencyHistory = new int [ LAST_LATENCY_HISTORY_TABLE_SIZE ];

		m_effectiveLatency = 0;
		m_totalLatency = 0;
		m_totalPings = 0;
	}

	public void accumulateLatency( int currentLatency )
	{
		m_totalPings += 1;
		// latencyHistory is 8 deep, so use the low three bits to determine which 
		// array entry we should use
		int currentLatencyIndex = m_totalPings & 7;
		// subtract
		m_totalLatency -= m_latencyHistory[ currentLatencyIndex ];
		// Replace
		m_latencyHistory[ currentLatencyIndex ] = currentLatency;
		// add the new reading back in
		m_totalLatency += currentLatency;

		// The number of actual readings has to be capped at 8, if its greater 
		// than this (which it will be after the first 8 entries)
		// then we have to set it to be 8, because that's the number of 
		// readings we're actually averaging (i.e. we have already subtracted
		// out the out-of-date reading if there are greater than 8 entries

		int actualLatencyReadingsCount = m_totalPings;
		// Once the table is full the sum covers only the last eight readings.
		if( actualLatencyReadingsCount > LAST_LATENCY_HISTORY_TABLE_SIZE )
		{
			actualLatencyReadingsCount = LAST_LATENCY_HISTORY_TABLE_SIZE;
		}
		// Integer division truncates; readings 10 and 15 average to 12.
		m_effectiveLatency = m_totalLatency / actualLatencyReadingsCount;
		Log.i( TAG, "Calculated latency is " + m_effectiveLatency );
	}

	/**
	 *  reset the calculated latency.
	 */
	public void resetLatency( )
	{
		m_totalPings = 0;
		m_totalLatency = 0;
		m_effectiveLatency = 0;
		// Clears the history so old readings are not subtracted after a reset.
		Arrays.fill( m_latencyHistory, 0 );
	}

	/**
	 * Set the calculated effective latency. Override the existing value.
	 * 
	 * @param effectiveLatencyValue - effective latency value.
	 */
	public void setEffectiveLatency(int effectiveLatencyValue )
	{
		// Overwritten again by the next accumulateLatency call.
		m_effectiveLatency = effectiveLatencyValue;
	}
	
	public int getEffectiveLatency( )
	{
		return m_effectiveLatency;
	}

	public interface ILatencyChange
	{
		public void onLatencyChange(int latency);

		/**
		 * No-op listener for callers that need a non-null one.
		 */
		public static final ILatencyChange NullLatencyChange = new ILatencyChange() {
			@Override
			public void onLatencyChange(int latency) {}
		};

		public static class Impl
		{
			public static ILatencyChange wrapWithLogging(
				final ILatencyChange latencyChange,
				final LogHelper.ILogger logger)
			{
				// With no logger the listener is returned unwrapped.
				if (logger != null)
				{
					return new ILatencyChange()
					{
						@Override
						public void onLatencyChange(int latency)
						{
							logger.log("onLatencyChange(" + latency + ")");
							latencyChange.onLatencyChange(latency);
						}
					};
				}

				return latencyChange;
			}
		}
	}
}
