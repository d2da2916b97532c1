/*
 * Keeps the minor contexts of one major id in a map keyed by minor id and routes playback commands
 * to each context's player. addContext picks the context kind from the supplied properties, stores
 * the context, initializes it and registers it as an action listener. Each command method looks up
 * the minor id; when the id is absent it logs an error and returns, and otherwise it calls the
 * player. Removing the last context asks MultiMediaVirtualDriver to drop this major context. All
 * streamed contexts of one major context share a single MediaClock.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pelvaro.util.LogFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("UseValueOf")
public class MajorContext implements ProtocolConstants
{
	public static final String EVENT_PAUSE = "MajorContext.Pause";
	public static final String EVENT_PLAY = "MajorContext.Play";
	public static final String EVENT_STOP = "MajorContext.Stop";
	private static final String LOG_CAT = "MMA: MajorContext";
	private long mMajorId;
	private Map<Long, MinorContext> mMinorContextList = new HashMap<Long, MinorContext>();
	private ActionEventSource mEventSource = new ActionEventSource();
	/**
	 * Created by the first streamed context and then handed to every later one, so all streams
	 * under this major id run on the same clock.
	 */
	private MediaClock mClock = null;
	
	public MajorContext(long id)
	{
		mMajorId = id;
	}
	
	long getMajorId()
	{
		return mMajorId;
	}

	public void addContext(long minorId, Map<String, Object> props, Context androidContext) throws DriverException
	{
		LogFacade.logInfo(LOG_CAT, String.format(Locale.US, "Adding a new context. Major ID: %d, Minor ID: %d.", mMajorId, minorId));
		
		MinorContext mc = null;
		
		// A filename property selects a URL context before any other check, even when a type
		// property is also present.
		if(props.containsKey("Property.Filename"))
		{
			mc = new UrlContext(this,minorId, props);
			addContext(mc);
		}
		else if(props.containsKey("Property.Type"))
		{
			// A type with an allocator means streamed samples; a type without an allocator falls
			// through to the webcam branch.
			if(props.containsKey("Property.Allocator"))// streamed data. 
			{		
				if(mClock == null)// first stream.
				{
					mClock = new MediaClock();	
					// Only the stream that created the clock is marked as its owner; later streams
					// get the same clock without this flag. Both puts write into the caller's map.
					props.put("Property.ClockOwner", Boolean.TRUE);
				}
				props.put("Property.Clock", mClock);
				mc = new StreamContext(this, minorId, props);
				addContext(mc);
			}
            else
            {
                // Webcam contexts are built only when WebcamPlayer.shouldLoadNative is set;
                // otherwise the properties are rejected in the same way as an unknown type.
                if (WebcamPlayer.shouldLoadNative)
                {
                    mc = new WebcamContext(this, minorId, props);
                    addContext(mc);
                }
                else
                {
                    throw new DriverException(String.format(
                            "MajorContext.addContext: Unrecognized context type. Major ID: %d, Minor ID: %d.", mMajorId, minorId));
                }
            }
		}
		else
		{
			throw new DriverException(String.format(
					"MajorContext.addContext: Unrecognized context type. Major ID: %d, Minor ID: %d.", mMajorId, minorId));
		}
	}
	
	/**
	 * The context is stored before initialize runs, so if initialize throws, the entry stays in
	 * the map but is never registered as a listener.
	 */
	private void addContext(MinorContext descriptor) throws DriverException
	{
		// The id is boxed to a Long so it matches the Long keys that the other lookups use.
		Long id = new Long(descriptor.getMinorId());
		mMinorContextList.put(id, descriptor);
		descriptor.initialize();
		mEventSource.addActionListener(descriptor);
	}

	/** Flushes the data queue of the given minor context. */
	public void flush(Long minorId)
	{
		// The id must name a stream context, because the casts below throw ClassCastException for
		// any other kind.
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "flush: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}

		MinorContext context = mMinorContextList.get(minorId);
		((StreamPlayer) ((StreamContext) context).getPlayer()).flush();
	}

	public MinorContext getMinorContext(long minorId)
	{
		// Returns null for an id that was never added or has been removed.
		return mMinorContextList.get(new Long(minorId));
	}

	public void queueControlCommand(Long minorId, long controlValue)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "queueControlCommand: context does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		MinorContext context = mMinorContextList.get(minorId);
		Player player = context.getPlayer();
		
		// Values 0, 1 and 2 map to play, pause and stop. The int cast keeps only the low 32 bits,
		// so 4294967296 becomes 0 and plays.
		switch ((int) controlValue)
		{
			case 0:
				LogFacade.logVerbose(LOG_CAT, String.format(Locale.US,
						"dispatchControlCommands: majorId=%d, minorId=%d, cmd=PLAY(%d)", mMajorId, minorId, controlValue));
				player.play();
				break;
			case 1:
				LogFacade.logVerbose(LOG_CAT, String.format(Locale.US,
						"dispatchControlCommands: majorId=%d, minorId=%d, cmd=PAUSE(%d)", mMajorId, minorId, controlValue));
				player.pause();
				break;
			case 2:
				LogFacade.logVerbose(LOG_CAT, String.format(Locale.US,
						"dispatchControlCommands: majorId=%d, minorId=%d, cmd=STOP(%d)", mMajorId, minorId, controlValue));
				player.stop();
				break;
			// Any other value is only logged, and the player is left untouched.
			default:
				LogFacade.logError(LOG_CAT, String.format(Locale.US,
						"dispatchControlCommands: Unknown command control. Major ID: %d, Minor ID: %d, Command: %d.", mMajorId, minorId, controlValue));
		}
	}
	
	public void release()
	{
		LogFacade.logInfo(LOG_CAT, String.format(Locale.US, "Releasing MajorContext. Major ID: %d.", mMajorId));
		
		if (mMinorContextList != null)
        {
            // Entries are removed through the iterator, which keeps the iteration valid while the
            // map shrinks. Unlike removeContext, this path does not tell MultiMediaVirtualDriver
            // to drop the major context.
            Iterator<Entry<Long, MinorContext>> it = mMinorContextList.entrySet().iterator();
            while (it.hasNext())
            {
                Entry<Long, MinorContext> entry = it.next();
                it.remove();
                entry.getValue().release();
            }
        }
	}
	
	public void removeContext(Long minorId)
	{		
		LogFacade.logInfo(LOG_CAT, String.format(Locale.US, "removeContext: Removing context with majorId=%d and minorId=%d.", mMajorId, minorId));
		
		// Minor id 0 acts as a wildcard that removes and releases every context.
		if(minorId.intValue() == 0)
		{	
			LogFacade.logInfo(LOG_CAT, "removeContext:  removing all minor contexts");

			Iterator<Entry<Long, MinorContext>> it = mMinorContextList.entrySet().iterator();
			while(it.hasNext())
			{
				Entry<Long, MinorContext> entry = (Entry<Long, MinorContext>) it.next();
				it.remove();
				entry.getValue().release();
			}
		}
		else if(mMinorContextList.containsKey(minorId))
		{
			MinorContext context = mMinorContextList.get(minorId);
			// The entry leaves the map before release, so an exception from release cannot leave a
			// stale entry behind.
			mMinorContextList.remove(minorId);
			context.release();
		}
		else
		{
			LogFacade.logError(LOG_CAT, String.format(Locale.US, "removeContext: MinorContext not found. Major ID: %d, Minor ID: %d.", mMajorId, minorId));
		}
		
		// Runs after every branch, including the not-found one, so even a call with an unknown id
		// unregisters a major context that is already empty.
		if(mMinorContextList.isEmpty())
			MultiMediaVirtualDriver.removeMajorContext(mMajorId);
	}

	public void seekTo(Long minorId, long startTime, long preroll)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "seekTo: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		
		MinorContext context = mMinorContextList.get(minorId);
		// startTime and preroll are passed to the player unchanged.
		context.getPlayer().seekTo(startTime, preroll);
	}
	
	public void setBalance(Long minorId, int controlValue)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "setBalance: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		MinorContext context = mMinorContextList.get(minorId);
		context.getPlayer().setAudioBalance(controlValue);
	}

	public void setClippingRegion(Long minorId, List<ProtocolTypes.RECT> controlValue)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "setVideoWindowPos: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		MinorContext context = mMinorContextList.get(minorId);
		// The protocol rectangles go to the player as given; converting them is the player's job.
		context.getPlayer().setClippingRegion(controlValue);
	}

	public void setVideoWindowPos(Long minorId, long x, long y, long width, long height)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "setVideoWindowPos: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}

		MinorContext context = mMinorContextList.get(minorId);
		context.getPlayer().setVideoWindowPos(x, y, width, height);
	}
	
	/**
	 * @param minorId Minor context id
	 * @param controlValue Volume value. 
	 */
	public void setVolume(Long minorId, int controlValue) 
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "setVolume: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		
		MinorContext context = mMinorContextList.get(minorId);
		context.getPlayer().setAudioVolume(controlValue);
	}

	public void transmitSample(Long minorId, ProtocolTypes.CTXMM_MEDIA_SAMPLE sample) 
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "transmitSample: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}
		
		MinorContext context = mMinorContextList.get(minorId);
		// Like flush, this requires a stream context, because the casts throw ClassCastException
		// for any other kind.
		StreamPlayer player = (StreamPlayer) ((StreamContext) context).getPlayer();
		player.transmit(sample);
	}
	
	/**
	 * Transmits a sample that carries only the given time, no flags and an end time of 0x200.
	 */
	public void transmitSampleRef(Long minorId, long mediaTime)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			LogFacade.logError(LOG_CAT, "transmitSampleRef: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}

		MinorContext context = mMinorContextList.get(minorId);
		StreamPlayer player = (StreamPlayer) ((StreamContext) context).getPlayer();
		// Only these three fields are set on the new sample before it is queued like any other
		// sample.
		ProtocolTypes.CTXMM_MEDIA_SAMPLE sample = new ProtocolTypes.CTXMM_MEDIA_SAMPLE();
		sample.discontinuityTime = mediaTime;
		sample.sampleFlags = 0;
		sample.endTime = 0x200;
		
		player.transmit(sample);
	}
}
