package com.galrinex.android.pcsc.ifdh.usb;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.ifdh.usb.io.rx.CCIDSlotChangeInterrupt;

/**
 * Watches one reader for card insert and remove on its own thread, and reports only edges, so each
 * insert or remove reaches the handler once.
 */
public class WaitForCardStateChange implements Runnable, WaitOnStateChange
{
	private static final String TAG = "galriNex";
	@SuppressWarnings("unused")
	private static final String ObjName = "WaitForCardStateChange::";

	private static final String THREAD_NAME = "WaitForCardStateChange";

	private static final int MS_POLLING_PERIOD = 1000;

	private volatile boolean cancelled = false;
	private HandleInsertRemove cardStateHandler;
	private WaitForReaderStateChange waitForReaderDetachment;
	private boolean cardInserted;
	private Thread thread;
	private Reader reader;

	public WaitForCardStateChange(Context context, HandleInsertRemove handler, HandleAttachDetach readerHandler, Reader dev)
	{
		cardStateHandler = handler;
		reader = dev;

		// Install a detachment handler in case the user disconnects the device.
		waitForReaderDetachment = new WaitForReaderStateChange(false, context, readerHandler);
	}

	/**
	 * State 1 is treated as present but unpowered and state 2 as present and powered; any other
	 * value counts as no card.
	 */
	private void checkAndHandleNewCardState()
	{
		int cardStatus = reader.getCardState();

		// Reader hardware doesn't do auto-power-on, so power up here when needed.
		if ( cardStatus == 1 )
		{
			// Power up now, stating the normal reset/activation delay, rather than
			//  leaving that to "connect() / reconnect()".
			if ( !reader.powerOn() )
			{
				Log.e(TAG, ObjName + "checkAndHandleNewCardState Reader.powerOn() failed");
				// On failure cardInserted stays unchanged, so the next slot-change interrupt tries
				// again.
				return;
			}
			// Adjust for new state
			cardStatus = 2;
		}

		if ( cardStatus == 2 )
		{
			// If this is a rising edge ...
			if ( !cardInserted )
			{
				final byte[] atr = reader.getATR(false);
				// Can't allow card to be inserted without ATR ...
				if ( atr == null )
				{
					Log.w(TAG, ObjName + "checkAndHandleNewCardState Failed to obtain ATR");
					// Return without setting cardInserted, so a later state change can retry
					// reading the ATR.
					return;
				}

				cardInserted = true;

				cardStateHandler.notifyCardInserted(atr);
			}
		}
		else
		{
			// If this is a falling edge (for ANY reason) ...
			if ( cardInserted )
			{
				cardInserted = false;

				// Reader cleanup runs before the handler hears of the removal.
				reader.handleCardRemoved();

				cardStateHandler.notifyCardRemoved();
			}
		}
	}

	@Override
	public void cancel()
	{
		cancelled = true;
		waitForReaderDetachment.cancel();
		// Hopefully this will kick things along quickly ...
		reader.cancelWaitForInterrupt();
		if ( thread != null )
		{
			// If cancel runs on the watcher thread itself, joining would deadlock, so only the
			// reference is cleared.
			if ( thread.getId() != Thread.currentThread().getId() )
			{
				thread.interrupt();
				try
				{
					thread.join();
				} catch (InterruptedException e)
				{
					// Not interested
				}
			}
			thread = null;
		}
	}

	public boolean cardInserted()
	{
		return cardInserted;
	}

	@Override
	public void run()
	{
		waitLoop:
		while ( !cancelled )
		{
			CCIDSlotChangeInterrupt result;
			// Keep waiting until an interrupt reports a state change
			do
			{
				// A null result ends the loop; this is also how cancel stops a blocked wait.
				result = reader.waitForInterrupt();
				if ( result == null )
					break waitLoop;
			} while ( !result.stateChanged() );
			// Interrupts that report no state change are ignored.
			checkAndHandleNewCardState();
		}
		// If we are stopping and there is still a card present ...
		if ( cardInserted )
		{
			// (Spoof) a remove (if/when the card is physically removed
			//  we will get an exception on transmit).
			cardInserted = false;
			reader.handleCardRemoved();
			cardStateHandler.notifyCardRemoved();
		}
	}

	@Override
	public void start()
	{
		if ( this.thread != null )
		{
			Log.i(TAG, ObjName + "start 'thread' member was not previously null ???");
			return;
		}
		this.cancelled = false;

		if ( this.cardInserted )
		{
			Log.w(TAG, ObjName + "start 'cardInserted' member was already 'true' ??? (unexpected)");
		}

		// Install a detachment handler in case the user disconnects the device.
		this.waitForReaderDetachment.start();

		// Checks the current state once before the thread starts, so a card already in the reader
		// is reported without waiting for an interrupt.
		checkAndHandleNewCardState();

		thread = new Thread(this);
		thread.setName(WaitForCardStateChange.THREAD_NAME);
		thread.start();
	}
}
