/*
 * Multitouch virtual channel driver. The channel's reader calls processCommand(), which parses
 * each host command from vStream and queues bind requests and commits. A worker thread, started in
 * the constructor, dequeues them and handles them. A bind request is answered with a bind
 * response. A bind commit stores the final capabilities and registers the touch callback with the
 * host, after which touch data is written to vStream while the driver is running.
 * initializeMtVcChannel must be called before a commit is handled.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindCommit;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindRequest;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCCmdBindResponse;
import com.pelvaro.client.module.vd.multitouch.commands.MtVCHost2ClientCommand;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MTVirtualDriver extends VirtualDriver {

	private static final String TAG = "MultiTouchVirtualDriver";

	private static VirtualDriverParameters MT_VD_PARAMETERS = new VirtualDriverParameters("Multitouch Virtual Channel", 1,
			4, "CTXMTCH", 8192, 1, 0);

	/**
	 * Guards m_bDriverRunning and serializes touch-data writes, so clearing the flag in
	 * driverShutdown waits for any touch send already in progress.
	 */
	private final Object m_vcWriteLock = new Object();

	private boolean m_bDriverRunning;

	/**
	 * Null until a bind commit is handled; while null, processCommand(cmd) passes only command ids
	 * 0 and 1 to handleCommand.
	 */
	private Map<Integer, WireCap> m_finalCaps;

	/**
	 * Registered with the host on bind commit; it drops touch data whenever the driver is not
	 * running.
	 */
	private final IMtVcTouchEventsCallback m_iMtVcTouchEventsCallback = new IMtVcTouchEventsCallback() {
		@Override
		public void sendTouchData(MtVcTouchData p_MtVcTouchData) {
			synchronized (m_vcWriteLock) {
				if (m_bDriverRunning) {
					MtVcTouchData.send(vStream, p_MtVcTouchData);
				}
			}
		}
	};

	/**
	 * Set by initializeMtVcChannel and dereferenced when a bind commit is handled.
	 */
	private IMultitouchVirtualChannelHost m_vcHostCallback;

	/**
	 * Lock and condition shared by the reader (producer) and the worker (consumer); driverShutdown
	 * sets the queue to null, which the worker reads as its signal to return.
	 */
	private Lock m_h2cCommandsQueueLock = new ReentrantLock();
	private Condition m_h2cCommandsNotEmpty = m_h2cCommandsQueueLock.newCondition();
	private LinkedList<MtVCHost2ClientCommand> m_h2cCommandsQueue = new LinkedList<MtVCHost2ClientCommand>();
	
	public void initialize()
	{
		LogFacade.logInfo(TAG, "MultiTouchVirtualDriver: Initializing the driver. Preparing resources for multitouch operations.");		
	}

	/**
	 * Runs on the reader side: it reads and parses each full command body here, so the stream is
	 * left at the start of the next command before anything is queued.
	 */
	@Override
	protected void processCommand() throws Exception {
		MtVdCommandHeader header = MtVdCommandHeader.createFromStream(vStream);

		MtVCHost2ClientCommand cmd = null;
		int commandID = header.getCommandId();

		LogFacade.logVerbose(TAG, "processCommand() command id: 0x" + Integer.toHexString(commandID));

		switch (commandID) {
		case 0: // bind request
			cmd = new MtVCCmdBindRequest(header, vStream);
			break;
		case 1: // bind commit
			cmd = new MtVCCmdBindCommit(header, vStream);
			break;
		default:
			// Example: an unknown command with byte count 12 skips 12 - 4 = 8 bytes, while a byte
			// count of 4 or less skips nothing.
			int totalLen = header.getByteCount();
			int dataLen = totalLen - MtVdCommandHeader.HEADER_SIZE;
			LogFacade.logWarningSimple(TAG, "processCommand, received unknown command: " + commandID + ", skipping: " + dataLen + " bytes");
			if (dataLen > 0)
				vStream.skipBytes(dataLen);
			break;
		}

		if (cmd != null) {
			m_h2cCommandsQueueLock.lock();
			try {
				LogFacade.logVerbose(TAG, "processCommand() before checking  commandId == MtVcConstants.CMD_BIND_REQUEST");

				// A bind request restarts negotiation, so commands still pending from an earlier
				// exchange are discarded before it is queued.
				if (commandID == 0)
				{
					/* Note: Bind request should reset the driver so clear the queue */
					m_h2cCommandsQueue.clear();
				}

				LogFacade.logVerbose(TAG, "processCommand() adding host to client command to the queue");
				m_h2cCommandsQueue.add(cmd);
				// Wakes the worker if it is waiting in await on an empty queue.
				m_h2cCommandsNotEmpty.signal();
			} finally {
				m_h2cCommandsQueueLock.unlock();
			}
		}
	}				

	/**
	 * Initialize the Multi touch virtual driver with incomming parameters 
	 */
	@Override
	public void initialize(Profile p) throws ModuleException {
		LogFacade.logInfo(TAG, "MultiTouchVirtualDriver: Initializing with the provided ICA profile. Preparing for multitouch operations.");
	}

	/**
	 * Runs on the worker thread; commands that arrive while the driver is not running are dropped
	 * without being handled.
	 */
	private void processCommand(MtVCHost2ClientCommand cmd) throws IOException {
		LogFacade.logVerbose(TAG, "processCommand(MtVCHost2ClientCommand cmd)");

		synchronized (m_vcWriteLock) {
			if (!m_bDriverRunning) {
				return;
			}
		}

		try {
			LogFacade.logVerbose(TAG, "processCommand(MtVCHost2ClientCommand cmd) command id: 0x" + Integer.toHexString(cmd.getVdCommandHeader().getCommandId()));

			int commandId = cmd.getVdCommandHeader().getCommandId();

			// Until the capabilities are negotiated only bind commands are handled
			if (m_finalCaps != null || commandId == 0 || commandId == 1) {
				handleCommand(commandId, cmd);
			} else {
				LogFacade.logInfo(TAG, "MultiTouchVirtualDriver: Rejecting command with ID " + commandId + " as the capabilities negotiation process is not yet complete. Command will not be processed.");
			}
		} catch (RuntimeException e) {
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		} catch (Exception e) {
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		} catch (Throwable e) {
			LogFacade.logError(TAG, LogFacade.describeThrowable(e));
		}
	}

	/**
	 * Consumer loop: it takes one command at a time under the queue lock, then processes it after
	 * releasing the lock, so the reader can keep enqueuing meanwhile.
	 */
	private class CommandsDequeueAndProcessThread extends Thread {
		@Override
		public void run() {

			LogFacade.logVerbose(TAG, "CommandsDequeueAndProcessThread:run()");

			MtVCHost2ClientCommand cmd = null;

			while (true) {
				m_h2cCommandsQueueLock.lock();
				try {
					// A null queue means driverShutdown has run, and the thread returns.
					if (m_h2cCommandsQueue == null) {
						return;
					}

					// Polls until a command arrives; a wakeup with an empty queue simply polls
					// again. An interrupt leaves cmd null, and the outer loop rechecks for
					// shutdown.
					while (true) {
						cmd = m_h2cCommandsQueue.poll();
						if (cmd != null) {
							break;
						} else {
							LogFacade.logVerbose(TAG, "Thread is polling for the command");
							try {
								m_h2cCommandsNotEmpty.await();
							} catch (InterruptedException e) {
								// go back and check again whether the driver has been shut down
								break;
							}
						}
					}
				} finally {
					m_h2cCommandsQueueLock.unlock();
				}

				if (cmd != null) {
					try {
						processCommand(cmd);
					} catch (EOFException e) {
						LogFacade.logError(TAG, LogFacade.describeThrowable(e));

					} catch (IOException e) {
						LogFacade.logError(TAG, LogFacade.describeThrowable(e));
					}
				}
			}
		}
	}

	/**
	 * Clears the running flag first, so later touch sends and queued commands are ignored, then
	 * nulls the queue so the worker returns at its next check.
	 */
	@Override
	protected void driverShutdown() {
		synchronized (m_vcWriteLock) {
			m_bDriverRunning = false;
		}

		m_h2cCommandsQueueLock.lock();
		try {
			m_h2cCommandsQueue = null;
		} finally {
			m_h2cCommandsQueueLock.unlock();
		}

		LogFacade.logInfo(TAG, "MultiTouchVirtualDriver shutdown: Releasing resources and stopping multitouch operations.");
	}

	/**
	 * Commands handled before this call are dropped by the running check in processCommand(cmd).
	 */
	@Override
	protected void driverStart() {
		LogFacade.logInfo(TAG, "MultiTouchVirtualDriver starting: Preparing resources for multitouch operations.");

		synchronized (m_vcWriteLock) {
			m_bDriverRunning = true;
		}
	}

	/**
	 * Called only from processCommand(cmd), so each cast matches the type built for that id in
	 * processCommand().
	 */
	void handleCommand(int commandId, MtVCHost2ClientCommand command) {
		switch (commandId) {
		case 0: {
			LogFacade.logVerbose(TAG, "process Bind Request");

			MtVCCmdBindRequest cmdBindRequest = (MtVCCmdBindRequest)command;

			// The response goes out at once; m_finalCaps stays unset until the host's commit
			// arrives.
			MtVCCmdBindResponse.send(vStream, cmdBindRequest.getCaps(), 10);			

			break;
		}

		case 1:

			MtVCCmdBindCommit cmdBindCommit = (MtVCCmdBindCommit) command;
			// From here on, processCommand(cmd) accepts command ids other than 0 and 1.
			m_finalCaps = cmdBindCommit.getCaps();

			LogFacade.logInfo(TAG, "MultiTouchVirtualDriver: Processing Bind Commit. Final capabilities negotiated with server: " + m_finalCaps);

			// Touch data starts flowing only after this registration; m_vcHostCallback must
			// already be set by initializeMtVcChannel.
			m_vcHostCallback.setMtVcEventsCallback(m_iMtVcTouchEventsCallback);
			break;

		default:
			break;
		}				
	}

	/**
	 * The worker starts during construction, before driverStart, and waits on the empty queue
	 * until commands arrive.
	 */
	public MTVirtualDriver() {
		super(MT_VD_PARAMETERS);
		
		Thread dequeAndProcessCommandsThread = new CommandsDequeueAndProcessThread();
		dequeAndProcessCommandsThread.start();
	}
	public void initializeMtVcChannel(IMultitouchVirtualChannelHost pMt) {
		m_vcHostCallback = pMt;

	}
	
}
