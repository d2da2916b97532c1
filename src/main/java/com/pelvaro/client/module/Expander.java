/*
 * Sits between a data provider and a downstream DataConsumer and expands each incoming buffer
 * before forwarding it. ActivateExpander selects a null, Mark2 or V3 implementation for the
 * expansion type, initialises both the primary and the unreliable-queue expander, and clears the
 * pause flag. consumeData uses the unreliable-queue expander for IcaTransportUnreliable data and
 * the primary expander for everything else. A native V3 expander delivers its result through
 * outputBuffer, while the others deliver theirs through buffers, offsets and lengths.
 * setDataConsumer must be called before any data, warning or end call arrives.
 */
package com.pelvaro.client.module;

import app.receiver.ReceiverConfigHolder;

import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.util.CPUFeatureHelper;

public class Expander implements DataProvider, DataConsumer
{
	/**
	 * These are the values accepted for expansionType in ActivateExpander; any other value leaves
	 * the current expanders in place but still re-initialises them.
	 */
	public static final int NULL_EXPANSION = 0;
	public static final int MARK2_EXPANSION = 2;
	public static final int V3_EXPANSION = 3;
	public static final int V4_EXPANSION = 4;
	/**
	 * Set by pause and cleared only by a successful ActivateExpander; while it is set, data is
	 * forwarded without expansion.
	 */
	private boolean paused = false;
	private BufferExpander gExpander = new NullExpander();
	/**
	 * Handles only unreliable-queue data and is replaced only in the V3/V4 case.
	 */
	private BufferExpander gExpanderEx = new NullExpander();
	private DataConsumer consumer;
	/**
	 * It is non-null only after native V3 selection, and consumeData uses that to choose the
	 * outputBuffer route.
	 */
	private V3Expander gV3Expander;
	private V3Expander gV3ExpanderEx;

	private void unPause()
    {
        paused = false;
    }
	
    /**
     * For example, maxHdsl 0 with MARK2 returns here and keeps the pause state, while maxHdsl 0
     * with V3 continues.
     */
    public void ActivateExpander(int maxHdsl, int useVc1, int expansionType)
    {
		// Do not activate anything
		if(!(maxHdsl > 0) && expansionType != V3_EXPANSION && expansionType != V4_EXPANSION)
			return;
		
        switch (expansionType)
        {
		case NULL_EXPANSION:
		{
			// An existing expander of the same kind is kept, but init below still re-initialises
			// it.
			if (!(gExpander instanceof NullExpander))
			{
				gExpander = new NullExpander();
				gV3Expander = null;
			}
			break;
		}
		case MARK2_EXPANSION:
		{
			if (!(gExpander instanceof Mark2Expander))
			{
				gExpander = new Mark2Expander();
				gV3Expander = null;
			}
			break;
		}
		case V4_EXPANSION:
		// V3 and V4 share one implementation, which is native or Java depending on the CPU and
		// settings.
		case V3_EXPANSION:
		{
			if(shouldWeLoadNativeLibraries())
			{
				if (!(gExpander instanceof V3Expander))
				{
					gExpander = gV3Expander = new V3Expander();
					gExpanderEx = gV3ExpanderEx = new V3Expander();
				}
			}
			else
			{
				if (!(gExpander instanceof V3JavaExpander))
				{
					gExpander = new V3JavaExpander();
					gExpanderEx = new V3JavaExpander();
				}
			}
		}
        }
		// Both expanders are initialised on every activation; the unreliable-queue expander always
		// gets zero for both arguments.
		gExpander.init(maxHdsl, useVc1);
		gExpanderEx.init(0, 0);
		unPause();
    }
	
    public void consumeData(byte[] data, int offset, int length, QosCapability.QosType type) throws Exception
    {
		if (paused)
		{
			this.consumer.consumeData(data, offset, length, type);
			return;
		}

		int gRet;
		int[] gLengths;
		int[] gOffsets;
		byte[][] gBuffs;
		BufferExpander activeExpander;

		if (type == QosCapability.QosType.IcaTransportUnreliable)
		{
			activeExpander = gV3ExpanderEx;
		}
		else
		{
			activeExpander = gExpander;
		}
		// gRet is the number of output buffers the expander produced.
		gRet = activeExpander.expand(data,offset,length,type);
        
        if (gV3Expander == null)
        {
			gBuffs = activeExpander.buffers();
			gOffsets = activeExpander.offsets();
			gLengths = activeExpander.lengths();

			// Several expanded buffers are merged into one before passing them on
			if (gRet < 2)
			{
				this.consumer.consumeData(gBuffs[0],gOffsets[0], gLengths[0], type);
			}
			else
			{
				// For example, lengths 3 and 5 give an 8-byte array, with the second buffer copied
				// in starting at offset 3.
				int totalLen = 0;
				for (int aB=0;aB<gRet;aB++)
				{
					totalLen += gLengths[aB];
				}
				byte[] cBuff = new byte[totalLen];
				int cOff = 0;

				for (int aB=0;aB<gRet;aB++)
				{
					System.arraycopy(gBuffs[aB],gOffsets[aB],cBuff,cOff,gLengths[aB]);
					cOff += gLengths[aB];
				}
				this.consumer.consumeData(cBuff,0,cOff, type);
			}
        
		}
        else
        {
			// On this path the result is read from the outputBuffer of the matching instance, and
			// gRet is not used.
			if (type == QosCapability.QosType.IcaTransportUnreliable)
			{
				this.consumer.consumeData(gV3ExpanderEx.outputBuffer.data, 0, gV3ExpanderEx.outputBuffer.length, type);
			}
			else
			{
				this.consumer.consumeData(gV3Expander.outputBuffer.data, 0, gV3Expander.outputBuffer.length, type);
			}
        }

    }

    public void disableExpander()
    {
        // Only the primary expander is replaced; gExpanderEx, gV3Expander and the pause flag keep
        // their values.
        this.gExpander = new NullExpander();
    }

    public void endConsuming(int status, Throwable exception)
    {
        this.consumer.endConsuming(status, exception);
    }

    public void pause()
    {
        paused = true;
    }

    public void setDataConsumer(DataConsumer dc)
    {
        this.consumer = dc;
    }

    /**
	 * Returns true if we should load the native V3 CPU libraries. False if
     * we should use the Java implementation.
	 */
	protected boolean shouldWeLoadNativeLibraries()
	{
		// The legacy setting forces the Java implementation regardless of the CPU.
		boolean isDisabled = ReceiverConfigHolder.getSettings().getUseLegacyExpanderReducerValue();
		if(isDisabled)
			return false;
		return CPUFeatureHelper.isARM() || CPUFeatureHelper.isARM64() || CPUFeatureHelper.isARMv7Neon() || CPUFeatureHelper.isX64() || CPUFeatureHelper.isX86();
		
    }
    
    public void warn(Throwable t)
    {
        this.consumer.warn(t);
    }
    
	/**
	 * Passes its input through unchanged as a single buffer.
	 */
	private final class NullExpander extends BufferExpander
	{
		private byte[][] gBuffs = new byte[1][];
		private int[] gOffsets = new int[1];
		private int[] gLengths = new int[1];

		public NullExpander()
		{
			super();
		}

		public final byte[][] buffers()
		{
			return this.gBuffs;
		}

		public final int expand(byte[] data, int offset, int length, QosCapability.QosType type)
		{
			// Stores references to the caller's array without copying, so the result is valid only
			// until the next expand call.
			gBuffs[0] = data;
			gOffsets[0] = offset;
			gLengths[0] = length;
			return 1;
		}

		public final void init(int maxsize, int useVc1)
		{
		}

		public final int[] lengths()
		{
			return gLengths;
		}

		public final int[] offsets()
		{
			return this.gOffsets;
		}
	}
}
