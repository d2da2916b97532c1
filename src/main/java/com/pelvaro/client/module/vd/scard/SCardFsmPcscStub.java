/*
 * Runs a state machine that answers smart-card commands from the virtual stream with fixed
 * replies. It starts Uninitialized, moves to Uncommitted after a bind request and to Active after
 * a bind commit; in Active each PC/SC-style request gets a canned reply. initializeStates
 * registers one transition object per state and command code, plus DefaultTransition as each
 * state's default, which keeps the current state. A ReaderMonitorThread, started and stopped along
 * with the machine, posts the reader list as an internal event every ten seconds. In Active that
 * event is forwarded as a readers-status message, and two counters hand out increasing context and
 * card handles.
 */
package com.pelvaro.client.module.vd.scard;

import android.content.Context;

import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindCommit;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindResponse;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReaderStatesUpdate;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReadersStatus;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunningCancel;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardReaderState;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;
import java.util.Vector;

/**
 * start and stop extend the base machine's lifecycle with the monitor thread; their order keeps
 * the thread from posting events into a machine that is not running.
 */
public class SCardFsmPcscStub extends FsmActiveFsm
{
	public static final String TAG = "SCardVirtualDriver";

	/**
	 * Source of both the virtual stream every reply is written to and the Android context.
	 */
	private SCardVirtualDriver _virtualDriver;
	/**
	 * Created in the constructor but only started by start, so constructing the machine posts no
	 * events.
	 */
	private ReaderMonitorThread _readerMonitorThread;
	/**
	 * Next handle returned by an establish-context reply; starts at 1 and is only ever
	 * incremented, so it wraps to negative after Integer.MAX_VALUE requests.
	 */
	private int _rmContextHandleCounter = 1;
	/**
	 * Next handle returned by a connect reply, counted independently of the context handles, so
	 * both sequences begin at 1.
	 */
	private int _scContextHandleCounter = 1;

	// FSM state indexes.
	private static final int STATE_INDEX_UNINITIALIZED  = 0;
	/**
	 * Each transition's execute returns one of these indexes as the state to enter next.
	 */
	private static final int STATE_INDEX_UNCOMMITTED    = 1;
	private static final int STATE_INDEX_ACTIVE         = 2;

	public SCardFsmPcscStub(SCardVirtualDriver virtualDriver)
	{
		super("SCardFsmPcscStub");
		_readerMonitorThread = new ReaderMonitorThread();
		_virtualDriver = virtualDriver;
	}

	/**
	 * Fetched from the driver on every call rather than cached, so each reply goes to whatever
	 * stream the driver holds at send time.
	 */
	private VirtualStream getVirtualStream()
	{
		return _virtualDriver.getVirtualStream();
	}

	protected Context getContext()
	{
		return _virtualDriver.getContext();
	}

	/**
	 * Maps command codes to transition objects per state; codes absent from a state's table are
	 * left to that state's default transition.
	 */
	protected void initializeStates()
	{
		FsmState state;
		
		state = new FsmState(this, STATE_INDEX_UNINITIALIZED, "Uninitialized");
		// Code 0 is the only registered transition out of Uninitialized.
		state.addTransition(0, new Uninitialized_OnCmdBindRequest());
		state.setDefaultTransition(new DefaultTransition());
		addState(state);

		state = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
		// Code 1 is the only registered transition out of Uncommitted; it moves the machine to
		// Active.
		state.addTransition(1, new Uncommitted_OnCmdBindCommit());
		state.setDefaultTransition(new DefaultTransition());
		addState(state);

		// Every Active transition returns STATE_INDEX_ACTIVE, so once active the machine stays
		// there.
		state = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
		// RM commands
		state.addTransition(3, new Active_OnCmdResourceManagerQueryRunning());
		state.addTransition(4, new Active_OnCmdResourceManagerQueryRunningCancel());
		// rmapi(PC/SC API) commands
		state.addTransition(5, new Active_OnCmdEstablishContextRequest());
		state.addTransition(6, new Active_OnCmdReleaseContextRequest());
		state.addTransition(32, new Active_OnCmdIsValidContextRequest());
		state.addTransition(19, new Active_OnCmdListReadersRequest());
		state.addTransition(21, new Active_OnCmdConnectRequest());
		state.addTransition(23, new Active_OnCmdDisconnectRequest());
		state.addTransition(22, new Active_OnCmdReconnectRequest());
		state.addTransition(24, new Active_OnCmdStatusRequest());
		state.addTransition(25, new Active_OnCmdBeginTransactionRequest());
		state.addTransition(26, new Active_OnCmdEndTransactionRequest());
		state.addTransition(28, new Active_OnCmdTransmitRequest());
		state.addTransition(29, new Active_OnCmdControlRequest());
		state.addTransition(30, new Active_OnCmdGetReaderCapabilitiesRequest());
		state.addTransition(31, new Active_OnCmdSetReaderCapabilitiesRequest());
		state.addTransition(18, new Active_OnCmdListReaderGroupsRequest());
		// Internal commands.
		state.addTransition(512, new Active_OnCmdReaderStatesUpdate());
		state.setDefaultTransition(new DefaultTransition());
		addState(state);

		// The machine must begin Uninitialized so that the bind request is the first command acted
		// on.
		setStateIndex(STATE_INDEX_UNINITIALIZED);
	}

	public void start()
	{
		// The base machine starts before the monitor thread, so the thread's first posted event
		// finds it running.
		super.start();
		_readerMonitorThread.start();
	}

	public void stop()
	{
		// The thread is stopped and joined first, so it cannot call processEvent after the base
		// machine stops.
		_readerMonitorThread.requestStopAndJoin();
		super.stop();
	}

	/**
	 * Every ten seconds posts the current reader states to the state machine as a reader states update event.
	 */
	protected class ReaderMonitorThread extends Thread
	{
		/**
		 * Initial list holds the same two reader names that the list-readers reply returns, each
		 * with 16 and an empty byte array as the other constructor arguments.
		 */
		private Vector<SCardReaderState> _readerStates = initTempReaderStates();
		/**
		 * Polled between 500 ms sleeps, so a stop request is noticed within about half a second.
		 */
		boolean stopRequested = false;

		private Vector<SCardReaderState> initTempReaderStates()
		{
			Vector<SCardReaderState> readerStates = new Vector<SCardReaderState>();
			readerStates.add(new SCardReaderState(16, "Reader Xyz 0", new byte[]{}));
			readerStates.add(new SCardReaderState(16, "Reader Abc 1", new byte[]{}));
			return readerStates;
		}

		/**
		 * Copies the element references into a new Vector under the same lock as
		 * setCurrentReaderStates, so a swap cannot happen mid-copy; the SCardReaderState objects
		 * themselves are shared, not copied.
		 */
		synchronized Vector getReaderStates()
		{
			Vector<SCardReaderState> result = new Vector<SCardReaderState>();

			for(int i = 0; i < _readerStates.size(); i++)
			{
				result.add(_readerStates.elementAt(i));
			}

			return result;
		}

		/**
		 * Sets the flag and then waits for run to end; if the waiting thread is interrupted, the
		 * wait is abandoned silently and this can return while run is still going.
		 */
		void requestStopAndJoin()
		{
			try
			{
				stopRequested = true;
				join();
			}
			catch (InterruptedException e)
			{
			}
		}

		/**
		 * Each cycle is 20 sleeps of 500 ms, i.e. ten seconds, then one update event; any
		 * exception, including an interrupt during sleep, ends the thread.
		 */
		public void run()
		{
			try
			{
				while (!stopRequested)
				{
					for(int i = 0; i < 20 && !stopRequested; i++)
					{
						Thread.sleep(500);
					}

					// Rechecked after the sleep loop so that no update is posted once a stop has
					// been requested.
					if(stopRequested)
					{
						break;
					}

					SCardCmdReaderStatesUpdate cmd = new SCardCmdReaderStatesUpdate(getReaderStates());
					// processEvent is called on this monitor thread, not on the thread that
					// handles stream commands.
					processEvent(new SCardFsmEvent(cmd));
				}
			}
			catch(Exception ex)
			{
			}
		}

		/**
		 * Replaces the whole list; the next ten-second tick reports it via getReaderStates.
		 */
		public synchronized void setCurrentReaderStates(Vector<SCardReaderState> readerStates)
		{
			_readerStates = readerStates;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	//                             Transitions.
	// ------------------------------------------------------------------------------------------------------------------

	// State: Uninitialized ----------
	protected class Uninitialized_OnCmdBindRequest implements FsmTransition
	{
		/**
		 * Builds a bind response advertising three capabilities, sends it, and then moves to
		 * Uncommitted; the request's contents do not affect the reply.
		 */
		public int execute(FsmEvent event) throws IOException
		{
			SCardCmdBindRequest cmd = (SCardCmdBindRequest)FsmEventToSCardCmd.getCmd(event);
			SCardCmdBindResponse rsp = new SCardCmdBindResponse();

			SCardCapNativeOsSCardSupport capNativeOsSCardSupport = new SCardCapNativeOsSCardSupport();
			// The capability values 1, 2 and 3 are fixed constants sent unchanged in every bind
			// response.
			capNativeOsSCardSupport.setSupportedReadersCount((short)1);

			SCardCapStringEncoding capStringEncoding = new SCardCapStringEncoding();
			capStringEncoding.setEncodingTypeBitMask((byte)2);

			SCardCapExtendedCommandSupport capExtendedCommandSupport = new SCardCapExtendedCommandSupport();
			capExtendedCommandSupport.setCommandBitMask(3);


			rsp.setCapNativeOsSCardSupport(capNativeOsSCardSupport);
			rsp.setCapStringEncoding(capStringEncoding);
			rsp.setCapExtendedCommandSupport(capExtendedCommandSupport);

			// The reply is written before the new state index is returned, so a send failure
			// leaves the transition without a result.
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_UNCOMMITTED;
		}
	}

	protected class DefaultTransition implements FsmTransition
	{
		public int execute(FsmEvent event) throws IOException
		{
			// Returns the current index, so an event handled here leaves the state unchanged and
			// sends nothing.
			return getCurrentStateIndex();
		}
	}

	// State: Uncommitted ----------
	protected class Uncommitted_OnCmdBindCommit implements FsmTransition
	{
		/**
		 * Sends no reply; it only moves the machine to Active.
		 */
		public int execute(FsmEvent event) throws IOException
		{
			SCardCmdBindCommit cmd = (SCardCmdBindCommit)FsmEventToSCardCmd.getCmd(event);

			return STATE_INDEX_ACTIVE;
		}
	}

	// State: Active ----------
	protected class Active_OnCmdResourceManagerQueryRunning implements FsmTransition
	{
		/**
		 * Answers every query with a running message and stays Active.
		 */
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdResourceManagerQueryRunning cmd = (SCardCmdResourceManagerQueryRunning)FsmEventToSCardCmd.getCmd(event);
			SCardCmdResourceManagerRunning rsp = new SCardCmdResourceManagerRunning();

			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdResourceManagerQueryRunningCancel implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// The cancel is consumed without a reply.
			SCardCmdResourceManagerQueryRunningCancel cmd = (SCardCmdResourceManagerQueryRunningCancel)FsmEventToSCardCmd.getCmd(event);

			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdEstablishContextRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdEstablishContextRequest cmd = (SCardCmdEstablishContextRequest)FsmEventToSCardCmd.getCmd(event);

			// Read-then-increment: the first request gets handle 1 and the counter becomes 2, the
			// next gets 2, and so on.
			int rmContextHandle = getRmContextHandleCounter(SCardFsmPcscStub.this);
			setRmContextHandleCounter(SCardFsmPcscStub.this, rmContextHandle + 1);

			SCardCmdEstablishContextReply rsp = new SCardCmdEstablishContextReply(0, rmContextHandle);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdReleaseContextRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Replies with 0 regardless of which context the request names; the handle counter is
			// not decremented.
			SCardCmdReleaseContextRequest cmd = (SCardCmdReleaseContextRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdReleaseContextReply rsp = new SCardCmdReleaseContextReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdIsValidContextRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Every context is answered with 0, whatever handle the request carries.
			SCardCmdIsValidContextRequest cmd = (SCardCmdIsValidContextRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdIsValidContextReply rsp = new SCardCmdIsValidContextReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdListReadersRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Returns the same two fixed names the monitor thread starts with; false is passed
			// through as the reply's last argument.
			SCardCmdListReadersRequest cmd = (SCardCmdListReadersRequest)FsmEventToSCardCmd.getCmd(event);

			String[] readerNames = new String[2];
			readerNames[0] = "Reader Xyz 0";
			readerNames[1] = "Reader Abc 1";

			SCardCmdListReadersReply rsp = new SCardCmdListReadersReply(0, readerNames, false);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdConnectRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdConnectRequest cmd = (SCardCmdConnectRequest)FsmEventToSCardCmd.getCmd(event);

			// Same read-then-increment scheme as establish-context, but on the card-handle
			// counter: first connect gets 1, then 2.
			int scContextHandle = getScContextHandleCounter(SCardFsmPcscStub.this);
			setScContextHandleCounter(SCardFsmPcscStub.this, scContextHandle + 1);

			// The last argument is a fixed 1, the same value the reconnect reply uses.
			SCardCmdConnectReply rsp = new SCardCmdConnectReply(0, scContextHandle, 1);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdDisconnectRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdDisconnectRequest cmd = (SCardCmdDisconnectRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdDisconnectReply rsp = new SCardCmdDisconnectReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdReconnectRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Answers every reconnect with 0 and the fixed value 1, without consulting the
			// request.
			SCardCmdReconnectRequest cmd = (SCardCmdReconnectRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdReconnectReply rsp = new SCardCmdReconnectReply(0, 1);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdStatusRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdStatusRequest cmd = (SCardCmdStatusRequest)FsmEventToSCardCmd.getCmd(event);

			// Reports only the first reader's name, whichever card handle was asked about.
			String readerNames[] = new String[1];
			readerNames[0] = "Reader Xyz 0";

			// Fixed four-byte value 01 02 03 04 passed as the status reply's ATR.
			byte[] atr = new byte[4];
			atr[0] = 1;
			atr[1] = 2;
			atr[2] = 3;
			atr[3] = 4;

			// 2 and 1 are fixed constants; only the name array and ATR above vary from the other
			// replies' shapes.
			SCardCmdStatusReply rsp = new SCardCmdStatusReply(0, 2, 1, readerNames, atr, false);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdBeginTransactionRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdBeginTransactionRequest cmd = (SCardCmdBeginTransactionRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdBeginTransactionReply rsp = new SCardCmdBeginTransactionReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdEndTransactionRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdEndTransactionRequest cmd = (SCardCmdEndTransactionRequest)FsmEventToSCardCmd.getCmd(event);

			SCardCmdEndTransactionReply rsp = new SCardCmdEndTransactionReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdTransmitRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// The request's send PCI is echoed back unchanged in the reply.
			SCardCmdTransmitRequest cmd = (SCardCmdTransmitRequest)FsmEventToSCardCmd.getCmd(event);

			// The response data is always the two bytes 01 02, regardless of what was sent.
			byte[] sendBuffer = new byte[2];
			sendBuffer[0] = 1;
			sendBuffer[1] = 2;

			SCardCmdTransmitReply rsp = new SCardCmdTransmitReply(0, cmd.getIoSendPci(), sendBuffer);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdControlRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdControlRequest cmd = (SCardCmdControlRequest)FsmEventToSCardCmd.getCmd(event);

			// The output buffer is always A1 A2, regardless of the control request.
			byte[] outBuffer = new byte[2];
			outBuffer[0] = (byte)0xA1;
			outBuffer[1] = (byte)0xA2;

			SCardCmdControlReply rsp = new SCardCmdControlReply(0, outBuffer);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdGetReaderCapabilitiesRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdGetReaderCapabilitiesRequest cmd = (SCardCmdGetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(event);

			// Capability data is always C1 C2, whatever attribute is requested.
			byte[] readerCapData = new byte[2];
			readerCapData[0] = (byte)0xc1;
			readerCapData[1] = (byte)0xc2;

			SCardCmdGetReaderCapabilitiesReply rsp = new SCardCmdGetReaderCapabilitiesReply(0, readerCapData, false);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdSetReaderCapabilitiesRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Acknowledges with 0 without storing any value, so a later get still returns the
			// fixed bytes.
			SCardCmdSetReaderCapabilitiesRequest cmd = (SCardCmdSetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(event);
			SCardCmdSetReaderCapabilitiesReply rsp = new SCardCmdSetReaderCapabilitiesReply(0);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdListReaderGroupsRequest implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			SCardCmdListReaderGroupsRequest cmd = (SCardCmdListReaderGroupsRequest)FsmEventToSCardCmd.getCmd(event);

			// Two fixed group names sent as a multi-string list.
			String[] groupNames = new String[2];
			groupNames[0] = "SCard$DefaultReaders";
			groupNames[1] = "SCard$AllReaders";

			SCardCmdListReaderGroupsReply rsp = new SCardCmdListReaderGroupsReply(0, groupNames, false);
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	protected class Active_OnCmdReaderStatesUpdate implements FsmTransition
	{
		public int execute(FsmEvent event) throws Exception
		{
			// Events with code 512 come from the monitor thread's processEvent call.
			SCardCmdReaderStatesUpdate cmd = (SCardCmdReaderStatesUpdate)FsmEventToSCardCmd.getCmd(event);
			// The reader states carried by the event are forwarded unchanged to the client as a
			// readers-status message.
			SCardCmdReadersStatus rsp = new SCardCmdReadersStatus(cmd.getReaderStates());
			rsp.send(getVirtualStreamOf(SCardFsmPcscStub.this));
			return STATE_INDEX_ACTIVE;
		}
	}

	/**
	 * Static accessors let the inner transition classes read and write the outer instance's
	 * counters through an explicit reference.
	 */
	static int getRmContextHandleCounter(SCardFsmPcscStub stub)
	{
		return stub._rmContextHandleCounter;
	}

	static int getScContextHandleCounter(SCardFsmPcscStub stub)
	{
		return stub._scContextHandleCounter;
	}

	static void setRmContextHandleCounter(SCardFsmPcscStub stub, int value)
	{
		stub._rmContextHandleCounter = value;
	}

	static void setScContextHandleCounter(SCardFsmPcscStub stub, int value)
	{
		stub._scContextHandleCounter = value;
	}

	/**
	 * Routes to the private getVirtualStream so the inner transition classes can reach the
	 * driver's current stream.
	 */
	static VirtualStream getVirtualStreamOf(SCardFsmPcscStub stub)
	{
		return stub.getVirtualStream();
	}
}
