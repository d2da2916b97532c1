/*
 * Receives smart card commands from a virtual channel and hands each one, wrapped as an event, to
 * a state machine that does the work. driverStart creates and starts that machine, and
 * driverShutdown stops and drops it, so processCommand depends on running between the two; the
 * running and shutting-down flags change alongside it. processCommand reads a header from the
 * stream, builds the matching request object from the rest of the stream, and forwards it.
 * Transmit and control requests can span several messages, and two flags remember that a
 * continuation is expected so that later parts are forwarded as auxiliary requests.
 */
package com.pelvaro.client.module.vd.scard;

import android.content.Context;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdAuxiliaryTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindCommit;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunningCancel;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.io.IOException;

public final class SCardVirtualDriver extends VirtualDriver
{
	// Private data
	private final static String TAG = "SCardVirtualDriver";
	private final static VirtualDriverParameters SCARD_MODULE_PARAMETERS = new VirtualDriverParameters(
			"SCard", 1, 1, "CTXSCRD", 8192, 1, 0);
	/**
	 * Receives every decoded command as an event. It is non-null only from driverStart until
	 * driverShutdown, and processCommand uses it without a null check.
	 */
	private FsmActiveFsm _activeFsmPcscImpl;
	/**
	 * Written only by driverStart and driverShutdown; volatile so reads on other threads see the
	 * latest value.
	 */
	private volatile boolean _bVirtualDriverRunning = false;
	private volatile boolean _bVirtualDriverShuttingDown = false;
	/**
	 * Set by a transmit request with flag bit 2 set. It stays set until a transmit arrives without
	 * that bit or any other command arrives.
	 */
	private boolean _inExtendedCmdTransmitRequestSubstate = false;
	/**
	 * Same rule as the transmit flag, but for control requests (command 29).
	 */
	private boolean _inExtendedCmdControlRequestSubstate = false;

	// Android context set through initialize(Context)
	private Context _context;

	/**
	 * Constructs the SCard virtual driver with the required module parameters.
	 */
	public SCardVirtualDriver()
	{
		super(SCARD_MODULE_PARAMETERS);
	}

	/**
	 * Initializes the SCard virtual driver with the application context.
	 *
	 * @param context The application context used for accessing system services.
	 */
	public void initialize(Context context)
	{
		LogFacade.logInfo(TAG,
				"SCardVirtualDriver: Initializing with provided application context.");
		// Stored only so getContext can return it; getContext returns null until this is called.
		_context = context;
	}

	/**
	 * Does nothing, so the context is set only through initialize(Context).
	 */
	@Override
	public final void initialize(Profile profile)
	{
	}

	@Override
	public void addInitResponseData(PatchableOutputStream outputStream)
	{
	}

	@Override
	protected final void driverShutdown()
	{
		LogFacade.logInfo(TAG,
				"SCardVirtualDriver shutdown: Releasing resources and stopping active components.");

		// The flags change before the machine stops, and the reference is cleared afterwards so
		// the stopped machine is not reused; driverStart always builds a new one.
		_bVirtualDriverRunning = false;
		_bVirtualDriverShuttingDown = true;
		_activeFsmPcscImpl.stop();
		_activeFsmPcscImpl = null;
	}

	@Override
	protected final void driverStart()
	{
		LogFacade.logInfo(TAG,
				"SCardVirtualDriver starting: Initializing necessary components.");

		_bVirtualDriverRunning = true;
		_bVirtualDriverShuttingDown = false;

		// A fresh machine on each start, given this driver as its owner.
		_activeFsmPcscImpl = new SCardFsmPcscBaiWired(this);
		_activeFsmPcscImpl.start();
	}

	/**
	 * Get the Android application's context
	 *
	 * @return Current Android Context
	 */
	public Context getContext()
	{
		return _context;
	}

	public VirtualStream getVirtualStream()
	{
		// Exposes the base class stream, from which the request constructors in processCommand
		// read their bodies.
		return this.vStream;
	}

	@Override
	protected final void processCommand() throws IOException
	{
		LogFacade.logVerbose(TAG, "processCommand: executing...");

		// The header is read first and each request constructor then reads its own body from the
		// same stream, so the two must be consumed in this order. This read is outside the try, so
		// it is the only place an IOException leaves this method.
		SCardVdHeader cardHeader = SCardVdHeader.createFromStream(vStream);
		LogFacade.logVerbose(TAG, cardHeader.toString());

		final byte command = cardHeader.getCommand();

		try
		{
			// A pending extended transmit expects the next message to be command 28. Any other
			// command ends the substate with a warning and is then dispatched normally. For
			// example, a transmit with bit 2 set followed by a status request (24) clears the
			// flag, and the status request is handled as usual.
			if ((_inExtendedCmdTransmitRequestSubstate) && (command != 28))
			{
				LogFacade.logWarningSimple(TAG,
						"processCommand: leave Extended CmdTransmitRequest substate unexpectedly => SCard VC ProtocolError (!)");
				_inExtendedCmdTransmitRequestSubstate = false;
			}

			if ((_inExtendedCmdControlRequestSubstate) && (command != 29))
			{
				LogFacade.logWarningSimple(TAG,
						"processCommand: leave Extended CmdControlRequest substate unexpectedly => SCard VC ProtocolError (!)");
				_inExtendedCmdControlRequestSubstate = false;
			}

			// Each known command byte builds its own request type from the header and the stream.
			// Unknown bytes are only logged, and their body is not read here.
			switch (command)
			{
			case 0:
				SCardCmdBindRequest request = new SCardCmdBindRequest(cardHeader, vStream);
				LogFacade.logInfo(TAG, "bind request " + request.toString());
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(request));
				break;

			case 1:
				SCardCmdBindCommit commit = new SCardCmdBindCommit(cardHeader, vStream);
				LogFacade.logVerbose(TAG, "bind commit " + commit.toString());
				// The bind commit also reports smart card use to analytics, with version 1 set
				// first so that the payload carries it.
				SCardTapInfo.getInstance().setVersion(1);
				TapAnalytics.sendEventWithObject(TapEventName.FEATURE_DEVICE_SMARTCARD, SCardTapInfo.getInstance().getTapPayload());
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(commit));
				break;

			case 5:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdEstablishContextRequest(cardHeader, vStream)));
				break;

			case 6:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdReleaseContextRequest(cardHeader, vStream)));
				break;

			case 32:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdIsValidContextRequest(cardHeader, vStream)));
				break;

			case 18:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdListReaderGroupsRequest(cardHeader, vStream)));
				break;

			case 19:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdListReadersRequest(cardHeader, vStream)));
				break;

			case 30:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdGetReaderCapabilitiesRequest(cardHeader, vStream)));
				break;

			case 31:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdSetReaderCapabilitiesRequest(cardHeader, vStream)));
				break;

			case 21:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdConnectRequest(
						cardHeader, vStream)));
				break;

			case 22:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdReconnectRequest(cardHeader, vStream)));
				break;

			case 23:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdDisconnectRequest(
						cardHeader, vStream)));
				break;

			case 24:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdStatusRequest(
						cardHeader, vStream)));
				break;

			case 25:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdBeginTransactionRequest(cardHeader, vStream)));
				break;

			case 26:
				_activeFsmPcscImpl.processEvent(new SCardFsmEvent(
						new SCardCmdEndTransactionRequest(cardHeader, vStream)));
				break;

			case 28:
				// Example: a 28 with bit 2 set enters the substate and goes out as a normal
				// transmit request. The next 28 with bit 2 still set stays in the substate and
				// goes as an auxiliary transmit. A 28 without bit 2 leaves the substate but is
				// still sent as auxiliary, being the last part.
				if (_inExtendedCmdTransmitRequestSubstate)
				{
					// Flag bit 2 marks that more extended data follows
					if ((cardHeader.getFlagsBitMask() & 2) == 0)
						_inExtendedCmdTransmitRequestSubstate = false;
					// The header's command is rewritten before the auxiliary request is built, so
					// that request and the machine see the auxiliary code instead of 28.
					cardHeader.forceOverrideCommand((byte) -15);
					_activeFsmPcscImpl
							.processEvent(new SCardFsmEvent(new SCardCmdAuxiliaryTransmitRequest(
									cardHeader, vStream)));
				}
				else
				{
					if ((cardHeader.getFlagsBitMask() & 2) != 0)
					{
						LogFacade
								.logWarningSimple(TAG,
										"processCommand: enter Extended CmdTransmitRequest substate...");
						_inExtendedCmdTransmitRequestSubstate = true;
					}
					_activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdTransmitRequest(
							cardHeader, vStream)));
				}
				break;

			case 29:
				// Mirrors the transmit case with its own flag, and also logs when the last
				// continuation leaves the substate.
				if (_inExtendedCmdControlRequestSubstate)
				{
					if ((cardHeader.getFlagsBitMask() & 2) == 0)
					{
						LogFacade.logWarningSimple(TAG,
								"processCommand: leave Extended CmdControlRequest substate...");
						_inExtendedCmdControlRequestSubstate = false;
					}
					cardHeader.forceOverrideCommand((byte) -14);
					_activeFsmPcscImpl
							.processEvent(new SCardFsmEvent(new SCardCmdAuxiliaryControlRequest(
									cardHeader, vStream)));
				}
				else
				{
					if ((cardHeader.getFlagsBitMask() & 2) != 0)
					{
						LogFacade.logWarningSimple(TAG,
								"processCommand: enter Extended CmdControlRequest substate...");
						_inExtendedCmdControlRequestSubstate = true;
					}
					_activeFsmPcscImpl.processEvent(new SCardFsmEvent(new SCardCmdControlRequest(
							cardHeader, vStream)));
				}
				break;

			case 3:
				_activeFsmPcscImpl
						.processEvent(new SCardFsmEvent(new SCardCmdResourceManagerQueryRunning(
								cardHeader, vStream)));
				break;

			case 4:
				_activeFsmPcscImpl
						.processEvent(new SCardFsmEvent(
								new SCardCmdResourceManagerQueryRunningCancel(cardHeader, vStream)));
				break;

			default:
				LogFacade.logWarningSimple(TAG, "processCommand: unknown command: " + command);
				break;
			}
		}
		catch (InterruptedException exception)
		{
			// An interrupted hand-off is logged and the command is dropped; the method then
			// returns normally.
			LogFacade.logError(TAG, "processCommand: exception: " + exception.toString());
		}
		catch (Exception e){
			// Any other exception, including a failed read inside a request constructor, is logged
			// with its stack trace and swallowed, so one bad message does not end command
			// processing.
			LogFacade.logError(TAG, e.toString());
			StackTraceElement[] stackTrace = e.getStackTrace();
			for (int it = 0;it<stackTrace.length;it++) {
				LogFacade.logVerbose(TAG, stackTrace[it].toString());
			}
		}

	}

	@Override
	public void setStack(SessionStack stack) {
		super.setStack(stack);
	}
}
