package com.pelvaro.client.module.wd;

import java.io.IOException;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.gui.SessionStatus;

public class HighThroughputExtractor implements DataConsumer, DataProvider
{
	// constants used to parse turbo flag and data
	private static final byte WD_TO_WD_INTERRUPT_VIRTUAL_WRITE = (byte)0x80;	// bit mask
	private static final byte WD_TO_WD_ROUND_TRIP_ESTIMATE = 0x08;			// bit mask
   private static final byte WD_TO_WD_BANDWIDTH_ESTIMATE  = 0x10;         // bit mask
	private static final byte WD_TO_WD_ROUND_TRIP_TOKEN = 0x20;         	// bit mask
	private static final byte WD_TO_WD_TIME_NEXT_PACKET = 0x40;         	// bit mask
	private static final byte WD_TO_WD_ACTIVE_LATENCY_TOKEN = 0x04;       // bit mask
	
	private static final int TCP_OVERHEAD = 56;	// in bytes
	private static final int SIZE_OF_ROUND_TRIP_HISTORY_TABLE = 64;
	private static final int SIZE_OF_INPUT_SPEED_HISTORY_TABLE = 64;
	private static final int UNRESTRICTED_THRESHOLD = 450000;

   private int m_iForceServerToClientBandwidthEstimateBitsPerSecond;
	
	// receiver functions use callbacks on these interfaces.  Just keep track of them here.
	private DataConsumer consumer;
	private WDDispatcher dispatcher;
	
	private SessionStatus m_stats;
   private HighThroughputContext context;

	// parameters for calculating bandwidth
	private long sequenceLength;
	private long sequenceDuration;
	private long sequenceStartTime;

	// have we calculated output speed?
	private boolean outputSpeedKnown = false;

	// round trip time
	private volatile int roundTripSentPacketSize;		// used while computing the round trip time estimate
	private volatile int countRoundTripMeasurement = 0;	// number of roundtrip time estimates so far this session
	private long roundTripHistoryTable[] = new long[SIZE_OF_ROUND_TRIP_HISTORY_TABLE];
	
	// input speed
	private long inputSpeedHistoryLengths[] = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
	private long inputSpeedHistoryDurations[] = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
	/**
	 * These start values give an initial speed of 1000 * 1000 / 10 = 100000 bytes per second until
	 * measurements replace them.
	 */
	private long totalInputSpeedHistoryLength = 1000; 
	private long totalInputSpeedHistoryDuration = 10;
	
	private int countInputSpeedMeasurements = 0;	// number of input speed measurements so far this session
	private int roundTripMinimum = 100;              	// Our initial roundTripMinimum
	private int lineLoadingPercent = 0;
	
	private volatile long timeRoundTripTokenWasSent = 0;
	private volatile boolean timeNextPacketReceived;
	private int numberOfSavedPackets = 0;
	private boolean startUsingWDHighThroughput = false;
	private boolean canDoWDHighThroughput = false;
	private boolean useInterruption = false;
	
	// set while an outgoing info byte carries WD_TO_WD_TIME_NEXT_PACKET
	private volatile boolean packetSent;
	
	
	public HighThroughputExtractor()
	{   
		m_iForceServerToClientBandwidthEstimateBitsPerSecond = 
				ReceiverConfigHolder.getSettings().
				getForceServerToClientBandwidthEstimateValue();
		context = new HighThroughputContext();
		
		// Now fill the round-trip-history table to indicate a round-trip-time of 64 seconds.
		for (int i = 0; i < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; ++i)
		{
			// A large start value keeps unfilled slots from pulling the minimum down before real
			// estimates arrive.
			roundTripHistoryTable[i] = 64000;
		}
	}
	
	private void calculateBandwidth(long iReceiveTime, int packetLength)
	{
    	// Add this packet, including TCP/IP and SSL overhead, and measure the duration of the sequence.
    	sequenceLength += getTrueTransmissionLength(packetLength);
		sequenceDuration = iReceiveTime - sequenceStartTime;
		
		if (LogHelper.shouldLog(4, 64L) )
		{
			LogHelper.info(64L, "calculateBandwidth() - top.  sequenctDuration = " + sequenceDuration + ", sequenceLength = " + sequenceLength );
		}

		// The sequence is complete; start counting a new one.
		numberOfSavedPackets = 0;
	
		// Now make sure the ratio is not out of bounds.
		if (sequenceDuration > sequenceLength)
		{
			sequenceDuration = sequenceLength;
		}
		
		// Normalize the results using right-shifts so that the length stays at most 2048.
		while (sequenceLength > 2048)
		{
			sequenceLength >>>= 1;
			sequenceDuration >>>= 1;
		}
		
		if (LogHelper.shouldLog(4, 64L) )
		{
			LogHelper.info(64L, "calculateBandwidth: Normalized data.  sequenctDuration = " + sequenceDuration + ", sequenceLength = " + sequenceLength );
		}
	
		long newDuration;
		long newLength;
		
		// replace old information with new
		int historyTableIndex = (countInputSpeedMeasurements & (SIZE_OF_INPUT_SPEED_HISTORY_TABLE - 1));
		
		// Every eighth measurement, increment the duration.
		if ( ((countInputSpeedMeasurements & 0x7) == 0))
		{
			++sequenceDuration;
			if (LogHelper.shouldLog(4, 64L) )
			{
				LogHelper.info(64L, "calculateBandwidth: incrementing sequenceDuration.  sequenceDuration = " + sequenceDuration);
			}
		}
		
		// The totals hold a running sum over the table: the replaced slot's values come out and
		// the new ones go in, so no full re-sum is needed.
		newLength = totalInputSpeedHistoryLength - inputSpeedHistoryLengths[historyTableIndex];
		newDuration = totalInputSpeedHistoryDuration - inputSpeedHistoryDurations[historyTableIndex];
		totalInputSpeedHistoryLength = newLength + sequenceLength;
		totalInputSpeedHistoryDuration = newDuration + sequenceDuration;
		// Lengths are at most 2048 after normalizing, so the 16-bit mask only matters for
		// durations.
		inputSpeedHistoryLengths[historyTableIndex] = (sequenceLength & 0xFFFF);
		inputSpeedHistoryDurations[historyTableIndex] = (sequenceDuration & 0xFFFF);
		
		++countInputSpeedMeasurements;
		
		long inputSpeedInBytesPerSec;
		
		// now make calculation
		if (LogHelper.shouldLog(4, 64L) )
		{
			LogHelper.info(64L, "calculateBandwidth: new totalInputSpeedHistoryDuration = " + totalInputSpeedHistoryDuration + ", new totalInputSpeedHistoryLength = " + totalInputSpeedHistoryLength);
		}
				
		inputSpeedInBytesPerSec = ((totalInputSpeedHistoryLength * 1000) / totalInputSpeedHistoryDuration);

		if (LogHelper.shouldLog(4, 64L) )
		{
			LogHelper.info(64L, "calculateBandwidth: inputSpeedInBytesPerSec = " + inputSpeedInBytesPerSec);
		}
	
		if (inputSpeedInBytesPerSec >= 1) 
		{
			context.setInputSpeedInBytesPerSec(inputSpeedInBytesPerSec);
		}
		else
		{
			context.setInputSpeedInBytesPerSec(1);
			inputSpeedInBytesPerSec = 1; //Avoid division by zero in dependent function
		}
		
		if (!outputSpeedKnown)
		{
			context.setOutputSpeedInBytesPerSec(context.getInputSpeedInBytesPerSec());
		}
		
		if ( m_stats != null )
		{
   		// Report the current bandwidth and the forced bandwidth, both in bytes per second.
   		m_stats.setBandwidth(
   				(int) inputSpeedInBytesPerSec, 
   				m_iForceServerToClientBandwidthEstimateBitsPerSecond/8);
		}
	}
	
	private void calculateRoundTripTime(int packetLength)
	{
		long receiveTime = System.currentTimeMillis();
		// The time spent sending the outgoing packet and receiving this one is taken off, leaving
		// the wire latency; both speeds must be nonzero before this runs.
		long roundTripEstimate = receiveTime - timeRoundTripTokenWasSent - 
				((roundTripSentPacketSize * 1000) / context.getOutputSpeedInBytesPerSec()) -
				((getTrueTransmissionLength(packetLength) * 1000) / context.getInputSpeedInBytesPerSec());

		// Keep the estimate at least 1 ms.
		if (roundTripEstimate < 1)
		{
			roundTripEstimate = 1;
		}
		
		// Cap the estimate at 64 seconds.
		if (roundTripEstimate > 64000)
		{
			roundTripEstimate = 64000;
		}

		// Log it in our history log.
		roundTripHistoryTable[(countRoundTripMeasurement & (SIZE_OF_ROUND_TRIP_HISTORY_TABLE - 1))] = roundTripEstimate;

		++countRoundTripMeasurement;

		// Now, consider what we need to send to the server.
		long minimumRoundTripEstimate = 64000;
		
		// What is it in our history table?
		for (int i = 0; i < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; ++i)
			if (roundTripHistoryTable[i] < minimumRoundTripEstimate)
				minimumRoundTripEstimate = roundTripHistoryTable[i];

		// Let the floor creep upward by 50 ms per measurement, capped at 64 seconds.
		roundTripMinimum += 50;
		if (roundTripMinimum > 64000)
		{
			roundTripMinimum = 64000;
		}
		if (roundTripMinimum < minimumRoundTripEstimate)
		{
			minimumRoundTripEstimate = roundTripMinimum;
		}
		

		// Send the estimate to the server whenever it changes.
		if (minimumRoundTripEstimate != context.getRoundTripTime())
		{
			context.setRoundTripTime(minimumRoundTripEstimate);
			context.setSendRoundTripTime(true);
		}
	}
	
	// add TCP/IP overhead and (if applicable) SSL overhead
	private int getTrueTransmissionLength(int packetLength)
	{
		return packetLength + TCP_OVERHEAD + dispatcher.getSSLOverhead();
	}
	
	/**
	 * Writes the high throughput info byte and any pending estimates in front of the data at the given position.
	 * @return the position where the written header starts, or the given position if nothing was written
	 */
	public synchronized int addHeader(byte[] writeBuf, int position, int length, WDContext currentContext)
	{
		// Take a snapshot of what has to be sent with this packet.
		boolean bSendRoundTripTime = context.sendRoundTripTime();
		boolean bSendInputSpeed = context.sendInputSpeed();
		boolean bSendTimeNextPacket = context.sendTimeNextPacket();
		boolean bSendRoundTripToken = context.sendRoundTripToken();
		boolean bSendRoundTripLatencyTime = context.sendRoundTripLatencyToken();
		
		// Optional fields sit just before the data and the info byte before them, so the header is
		// built backwards from the data position; the caller needs room for up to 5 bytes before
		// position.
		int adjustedPosition = position;
		int wdInfoPosition; 
		int bandwidthPosition;
		
		// Make room for any information we might have to send.  For bandwidth, we need two bytes.
		//	For round trip time, we need two bytes.
		if (bSendRoundTripTime)
			adjustedPosition = adjustedPosition - 2;
		
		// The round trip field is written at wdInfoPosition, right after the info byte and the
		// bandwidth field.
		wdInfoPosition = adjustedPosition;
		
		if (bSendInputSpeed)
			adjustedPosition = adjustedPosition - 2;

		bandwidthPosition = adjustedPosition;

		if (startUsingWDHighThroughput && canDoWDHighThroughput)
		{
			// room for the info byte
			adjustedPosition = adjustedPosition - 1;
			
	      if (currentContext.needToSendInterrupt())
	      {
	         writeBuf[adjustedPosition] |= WD_TO_WD_INTERRUPT_VIRTUAL_WRITE;
	         currentContext.setNeedToSendInterrupt(false);
	      }
	      
			if (bSendRoundTripTime)
			{
				writeBuf[adjustedPosition] = (byte)(writeBuf[adjustedPosition] | WD_TO_WD_ROUND_TRIP_ESTIMATE);
				
				// Round trip time is a 2 byte field.  Make sure it's less than (1 << 16)
				if (context.getRoundTripTime() > 65535)
					context.setRoundTripTime(65535);
				
				writeBuf[wdInfoPosition] = (byte)context.getRoundTripTime();
				writeBuf[wdInfoPosition + 1] = (byte)(context.getRoundTripTime() >>> 8);

				context.setSendRoundTripTime(false);
			}
			
         if (bSendInputSpeed)
         {
            writeBuf[adjustedPosition] = (byte)(writeBuf[adjustedPosition] | WD_TO_WD_BANDWIDTH_ESTIMATE);
            
            long bandwidth;
            int encodedBandwidth = 0;
            
            if (m_iForceServerToClientBandwidthEstimateBitsPerSecond <= 0)
            {
               bandwidth = context.getInputSpeedInBytesPerSec();
               if (LogHelper.shouldLog(4, 64L) )
               {
                  LogHelper.info(
                        64L, 
                        "Server-to-client bandwidth estimate: " + 
                        context.getInputSpeedInBytesPerSec() + ".  " +
                        "Sending that value");
               }
            }
            else
            {
               if (LogHelper.shouldLog(4, 64L) )
               {
                  LogHelper.info(
                        64L, 
                        "Server-to-client bandwidth estimate: " + 
                        context.getInputSpeedInBytesPerSec() + ".  " +
                        "Instead sending forced valud of " + 
                        m_iForceServerToClientBandwidthEstimateBitsPerSecond);
               }
               bandwidth = m_iForceServerToClientBandwidthEstimateBitsPerSecond;
            }

            // High 5 bits: shift count; low 11 bits: mantissa.
            for (; ((bandwidth & 0xFFFFFFFF80000000L) == 0); bandwidth = bandwidth << 1)
            {
               ++encodedBandwidth;
            }
            
            // The mantissa is bits 20 to 30, the 11 bits just below the leading bit, e.g. 1000000
            // shifts 12 times to 0xF4240000, giving mantissa 0x742 and code 0x6742.
            encodedBandwidth = (encodedBandwidth << 11) | (int)((bandwidth >>> 20) & 0x7FF);

            writeBuf[bandwidthPosition] = (byte)encodedBandwidth;
            writeBuf[bandwidthPosition + 1] = (byte)(encodedBandwidth >>> 8);
            
            context.setSendInputSpeed(false);
         }

			byte thisByte;
			
			// Only one timed packet is marked at a time; packetSent clears once a packet goes out
			// without the flag.
			if (bSendTimeNextPacket && !packetSent)
			{
				writeBuf[adjustedPosition] = 
					(byte)(WD_TO_WD_TIME_NEXT_PACKET | writeBuf[adjustedPosition]);
				
				context.setSendTimeNextPacket(false);
				packetSent = true;
			}
         
         if (bSendRoundTripLatencyTime)
         {
            writeBuf[adjustedPosition] = 
               (byte)(WD_TO_WD_ACTIVE_LATENCY_TOKEN | writeBuf[adjustedPosition]);
            
            context.setSendRoundTripLatencyToken(false);
         }
         
         if (bSendRoundTripToken)
         {
            thisByte = (byte)(WD_TO_WD_ROUND_TRIP_TOKEN | writeBuf[adjustedPosition]);
            writeBuf[adjustedPosition] = thisByte;
            
            timeRoundTripTokenWasSent = System.currentTimeMillis();
            // The extra 1 counts the info byte, so the round trip calculation can subtract this
            // packet's send time.
            roundTripSentPacketSize = length+1;
            context.setSendRoundTripToken(false);
         }

			if (packetSent && ((writeBuf[adjustedPosition] & WD_TO_WD_TIME_NEXT_PACKET) == 0)) 
    				packetSent = false;
		}
		else
		{
			// nothing is written without high throughput
			adjustedPosition = position;
		}
		
		return adjustedPosition;
	}
	
	@Override
	public void consumeData(byte[] data, int position, int length, QosCapability.QosType qos) throws Exception 
	{
		// Unreliable transport data carries no info byte.
		if (qos == QosCapability.QosType.IcaTransportUnreliable)
		{
			consumer.consumeData(data, position, length, qos);
			return;
		}

		if (!startUsingWDHighThroughput || !canDoWDHighThroughput)
		{
			consumer.consumeData(data, position, length, qos);
			return;
		}
		
		// Checks the bounds before data[position] is read.
		if (length < 1 || position < 0 || position + length > data.length)
		{
			throw new IOException("High throughput packet too short: " + length);
		}
		
		byte midPacketControlByte = data[position];
		
		// The optional fields must be present before they are read, e.g. both flags need at least
		// 5 bytes.
		int requiredLength = 1;
		if ((midPacketControlByte & WD_TO_WD_BANDWIDTH_ESTIMATE) != 0)
			requiredLength += 2;
		if ((midPacketControlByte & WD_TO_WD_ROUND_TRIP_ESTIMATE) != 0)
			requiredLength += 2;
		if (length < requiredLength)
		{
			throw new IOException("High throughput packet too short: " + length);
		}
		
		int thisPosition = position + 1;
		int lengthOfThis = length - 1;
		
		// The previous packet ended a timed sequence: calculate the bandwidth.
		if (timeNextPacketReceived && ((midPacketControlByte & WD_TO_WD_TIME_NEXT_PACKET) == 0))
		{
			timeNextPacketReceived = false;
			LogHelper.info(64L, "WD_TO_WD_TIME_NEXT_PACKET absent.  Bandwidth will be calculated");
			calculateBandwidth(System.currentTimeMillis(), lengthOfThis);
			// we'll send this back to the server
			context.setSendInputSpeed(true);
		}
		
		if ((midPacketControlByte & WD_TO_WD_BANDWIDTH_ESTIMATE) != 0)
		{
			// The bandwidth field is little-endian: low byte first.
			int thisInt = data[thisPosition++] & (int)0xFF;
			thisInt = (data[thisPosition++] & (int)0xFF) << 8 | thisInt;
			
			// Decode: the high 5 bits hold the shift, the low 11 bits the mantissa below an implied leading bit.
			long thisLong = (thisInt & 0x7FFL) | 0x800L;		
			thisLong = thisLong << 20;
			// Shifting right by the 5-bit count undoes the encoder's left shifts, e.g. shift 12,
			// mantissa 0 gives 0x800 << 20 >>> 12 = 1048576 >> 3... that is 2^31 >>> 12 = 524288.
			thisLong = thisLong >>> (thisInt >> 11 & 0x1F);
		
			outputSpeedKnown = true;
			long newOutputSpeedInBytesPerSec;
			
			// With no line loading set the server's figure is derated to 90 percent; below 100
			// percent it is reduced by that share, and above it raised, capped at 4500000.
			if (lineLoadingPercent == 0) 
			{
				newOutputSpeedInBytesPerSec = thisLong - (thisLong / 10); 	// 90% of thisLong
			} 
			else if (lineLoadingPercent < 100)
			{
				newOutputSpeedInBytesPerSec = thisLong - (thisLong / 100) * (100 - lineLoadingPercent);
			}
			else
			{
				newOutputSpeedInBytesPerSec = thisLong + (thisLong / 100) * (lineLoadingPercent - 100);
				if (newOutputSpeedInBytesPerSec > UNRESTRICTED_THRESHOLD * 10)
				{
					newOutputSpeedInBytesPerSec = UNRESTRICTED_THRESHOLD * 10;
				}
			}
			
			context.setOutputSpeedInBytesPerSec(newOutputSpeedInBytesPerSec);
			// Set outright rather than reduced, because this branch runs before the round trip
			// field is taken off.
			lengthOfThis = length - 3; // 1 from the info byte and two from WD_TO_WD_BANDWIDTH_ESTIMATE
		}
		
		if ((midPacketControlByte & WD_TO_WD_ROUND_TRIP_ESTIMATE) != 0)
		{
			// the two-byte round trip estimate is skipped
			int thisByte = data[thisPosition++];
			thisByte = (data[thisPosition++] << 8) | thisByte;
			
			lengthOfThis -= 2;
		}
		
		if ((midPacketControlByte & WD_TO_WD_TIME_NEXT_PACKET) != 0)
		{
			context.setSendInputSpeed(true);
			
			// The first timed packet only marks the start time; its own length is not counted
			// because the clock starts when it arrives.
			if (numberOfSavedPackets == 0)
			{
				// We're a first packet.  Save the time of receipt.
				sequenceStartTime = System.currentTimeMillis();
				if (LogHelper.shouldLog(4, 64L) )
				{
					LogHelper.info(64L, "WD_TO_WD_TIME_NEXT_PACKET received (first).  sequenceStartTime = " + sequenceStartTime);
				}
				sequenceLength = 0;
			}
			else
			{
				// use getTrueTransmissionLength in case the data has been read via SSL
				sequenceLength += getTrueTransmissionLength(lengthOfThis);
				if (LogHelper.shouldLog(4, 64L) )
				{
					LogHelper.info(64L, "WD_TO_WD_TIME_NEXT_PACKET received (subsequent).  sequenceLength = " + sequenceLength);
				}
			}
			
			++numberOfSavedPackets;
			timeNextPacketReceived = true;
		}
		
      if ((midPacketControlByte & WD_TO_WD_ACTIVE_LATENCY_TOKEN) != 0)
      {
         context.setSendRoundTripLatencyToken(true);
         // The ping lets the latency token flag go back to the server promptly.
         dispatcher.writePacketPingNOP();
      }
		
		if ((midPacketControlByte & WD_TO_WD_ROUND_TRIP_TOKEN) != 0)
		{
			calculateRoundTripTime(lengthOfThis);
			
			// The token goes back on the next outgoing header, where its send time is recorded
			// again.
			context.setSendRoundTripToken(true);
		}
		
		if((midPacketControlByte & WD_TO_WD_INTERRUPT_VIRTUAL_WRITE) != 0)
		   if(useInterruption)
		      dispatcher.alertInterrupt();
		   
		// send both packet length and data to the next module
		consumer.consumeData(data, thisPosition, lengthOfThis, qos);
	}
	
	@Override
	public void endConsuming(int offsetIntoMessage, Throwable cause)
	{
		consumer.endConsuming(offsetIntoMessage, cause);
	}
	
	public HighThroughputContext getContext()
	{
		return context;
	}
	
	/**
	 * Header worst case: 1 info byte, 2 bandwidth bytes and 2 round trip bytes.
	 */
	public int getMaximumOverheadBytes() {
		return 5;
	}
	
	public long getOutputSpeedInBytesPerSec() {
		return context.getOutputSpeedInBytesPerSec();
	}   
	
	public void setCanDoHighThroughput(boolean canDoWDHighThroughputInfo)
	{
		canDoWDHighThroughput = canDoWDHighThroughputInfo;
	}

	@Override
	public void setDataConsumer(DataConsumer consumerToUseForData) 
	{
		consumer = consumerToUseForData;
	}

	public void setDispatcher(WDDispatcher listener)
	{
		dispatcher = listener;
	}
	
	public void setSendTimeNextPacket(boolean bSendTimeNextPacket)
	{
		context.setSendTimeNextPacket(bSendTimeNextPacket);
	}
	
	public void setStats(SessionStatus stats)
	{
		m_stats = stats;		
	}
	
	public void setUseHighThroughput() 
	{
		startUsingWDHighThroughput = true;
	}
	
	   /** 
	    * If useInterruption is true, we'll call WDDispatcher's method
	    *	alertInterrupt
	    */
	   public void setUseInterruption(boolean useInterruption)
	   {
	       this.useInterruption = useInterruption;
	   }

	@Override
	public void warn(Throwable cause) 
	{
		consumer.warn(cause);
	}
}
