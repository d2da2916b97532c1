/*
 * Splits the reliable transport byte stream into commands and sends each command's payload to a
 * consumer. consumeData runs a state machine held in currentState: it reads the command byte,
 * looks up or reads the payload length, then picks a consumer. A virtual write goes to its
 * channel's stream and any other command goes to the driver's command stream. It then feeds the
 * payload bytes, possibly across many calls. Unreliable packets skip the state machine and go
 * straight to a channel, while alertInterrupt parks a partly read virtual write per channel so
 * that a later resume command can continue it.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.util.IntKeyMap;
import com.pelvaro.util.LogFacade;

import java.net.ProtocolException;

public class WDDispatcher implements DataConsumer, DataProvider {

	private String TAG = "WDDispatcher";

	private static final int GET_COMMAND = 0;

	/**
	 * Sentinels in SIZES: ONEBYTESIZE means one length byte follows the command, and TWOBYTESIZE
	 * means a low then a high length byte follow.
	 */
	private static final int ONEBYTESIZE = -3;
	private static final int TWOBYTESIZE = -2;

	/**
	 * State entered for a command that is out of range or marked BADCOMMAND; it drops the rest of
	 * the current buffer.
	 */
	private static final int ILLEGAL_STATE = -1;
	private static final int HIGH_COMMAND = 0x45;
	private static final byte GET_SIZEL = 1;
	private static final byte GET_SIZEH = 2;
	private static final int GET_CONSUMER = 3;
	private static final int FILL_CONSUMER = 4;

	// Length of each command's payload; negative values mark bad commands or sizes read from the stream
	private static final int[] SIZES = { -2, -1, -2, -2, -1, -3, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, 1, -1, 3, -1,
			1, -3, -2, -3, -2, 5, 6, 4, 4, 1, 2, 1, 1, 1, 1, 7, 7, 7, 7, 0, 0, 0, 0, 1, 1, 1, 1, 1, -3, -2, -1, -3, -3,
			-3, 3, 1,
			2, -1,
			-2, -2,
			-1, -1, -1, -3,
			-1,
			-2, -1,
			-2, -2,
	};

	private WinstationDriver wd;
	private DataConsumer consumer;
	/**
	 * Parse progress of the packet being read; alertInterrupt and resume replace it.
	 */
	private WDDispatcherState currentState;
	/**
	 * Parsed states of interrupted virtual writes, keyed by channel number.
	 */
	private IntKeyMap interruptedVirtualWrites = new IntKeyMap();

	private static final int PACKET_INIT_REQUEST = 0x00;
	private static final int PACKET_INIT_CONNECT = 0x02;
	private static final int PACKET_INIT_PRE_CONNECT = 0x03;// PacketInitPreConnect
	private static final int PACKET_WDCREDENTIALS = 0x44;// Packet 68 WDCREDENTIALS
	private static final int PACKET_VIRTUAL_WRITE0 = 0x2f; // 47 VIRTUALWRITE0
	private static final int PACKET_VIRTUAL_WRITE1 = 0x30;
	private static final int PACKET_VIRTUAL_WRITE2 = 0x31;
	private static final int PACKET_RESUME_VIRTUAL_WRITE = 0x43;// VIRTUAL_WRITES_RESUME_SEND

	private static final int BADCOMMAND = -1;

	/**
	 * Makes the parked state for the channel current, so its received count carries on from where
	 * that write stopped.
	 */
	private void resume(int channel) {
		currentState = (WDDispatcherState) interruptedVirtualWrites.get(channel);
	}

	/**
	 * Parks the partly read packet under its channel and restarts parsing with a fresh state at
	 * GET_COMMAND.
	 */
	public void alertInterrupt() {
		interruptedVirtualWrites.put(currentState.channel, currentState);
		currentState = new WDDispatcherState();
	}

	public WDDispatcher(WinstationDriver wd) {
		this.wd = wd;
		consumer = null;
		currentState = new WDDispatcherState();
	}

	/**
	 * this is our state information
	 */
	static class WDDispatcherState {
		byte command;
		int length = 0;
		int state = 0;
		int received = 0;
		int channel = 0;

		void reset() {
			length = 0;
			state = 0;
			received = 0;
			channel = 0;
		}
	}

	@Override
	public void consumeData(byte[] buffer, int offset, int length, QosCapability.QosType qosType) throws Exception {

		int ichar;
		// Each unreliable packet is decoded within this one call without touching currentState, so
		// it cannot disturb a reliable packet in progress.
		if (qosType == QosCapability.QosType.IcaTransportUnreliable) {
			ichar = buffer[offset++] & 0xff;
			int end = offset + length;
			int packetsize;
			switch (ichar) {
			case (PACKET_VIRTUAL_WRITE0 & 0xff):
			case (PACKET_VIRTUAL_WRITE1 & 0xff):
				packetsize = buffer[offset++] & 0xff;
				break;
			case (PACKET_VIRTUAL_WRITE2 & 0xff):
				packetsize = buffer[offset++] & 0xff;
				// WRITE2 carries a two-byte little-endian size, so bytes 0x10 0x02 give 0x0210 =
				// 528.
				packetsize |= (buffer[offset++] << 8) & 0xff00;
				break;
			default:
				packetsize = 0;
				break;
			}
			byte channel = buffer[offset++];
			if (channel < 0) {
				LogFacade.logErrorFeature(TAG, "WD", "consumeData: Invalid channel number: " + channel);
				return;
			}
			if (ichar == (PACKET_VIRTUAL_WRITE0 & 0xff) || ichar == (PACKET_VIRTUAL_WRITE1 & 0xff)
					|| ichar == (PACKET_VIRTUAL_WRITE2 & 0xff)) {
				consumer = wd.getVirtualStream(channel);
				// Clamps the forwarded bytes to packetsize.
				int dataLength = (end - offset > packetsize) ? packetsize : end - offset;
				LogFacade.logVerbose("WDDispatcher", "consumeData: Unreliable consumer: " + consumer);
				if (dataLength != 0)
					consumer.consumeData(buffer, offset, dataLength, qosType);
			} else {
				LogFacade.logErrorFeature(TAG, "WD",
						"consumeData: Unreliable data received with command " + ichar
								+ " but not a virtual write command.");
			}
			return;
		}

		final int bufferLen = offset + length;

		// Each pass does one state step and some steps read no byte, so a packet's header and
		// payload may be split across any number of calls.
		while (offset < bufferLen) {
			switch (currentState.state) {
			case GET_COMMAND:
				currentState.command = buffer[offset];
				offset++;
				currentState.state = GET_SIZEL;
				break;

			case GET_SIZEL:
				// Commands at or above HIGH_COMMAND, or negative as a signed byte (0x80 and up),
				// have no SIZES entry.
				if ((currentState.command >= HIGH_COMMAND) || (currentState.command < 0)) {
					currentState.state = ILLEGAL_STATE;
					break;
				}
				// Non-negative entries are fixed payload lengths, and the negative ones choose how
				// the length is read.
				currentState.length = SIZES[currentState.command];
				if (currentState.length == BADCOMMAND) {
					currentState.state = ILLEGAL_STATE;
					break;
				}
				if (currentState.length == TWOBYTESIZE) {
					currentState.length = buffer[offset] & 0xff;
					offset++;
					currentState.state = GET_SIZEH;
					break;
				}
				if (currentState.length == ONEBYTESIZE) {
					currentState.length = buffer[offset] & 0xff;
					offset++;
				}
				currentState.state = GET_CONSUMER;
				break;
			case GET_SIZEH:

				// Low byte 0x10 read in GET_SIZEL and high byte 0x02 here give 16 + 2 * 256 = 528.
				currentState.length += (buffer[offset] & 0xff) * 256;
				offset++;
				currentState.state = GET_CONSUMER;
				break;

			case GET_CONSUMER:
				// Connect state 1 admits only PACKET_INIT_REQUEST, and state 2 admits only
				// connect, pre-connect or credentials. State 3 admits any command, and any other
				// state aborts.
				switch (wd.getConnectState()) {

				case 1:
					if (currentState.command != PACKET_INIT_REQUEST)
						throw new ProtocolException("PACKET_INIT_REQUEST expected but got command "
								+ currentState.command);
					break;

				case 2:
					if (currentState.command == PACKET_INIT_CONNECT)
						break;
					if (currentState.command == PACKET_INIT_PRE_CONNECT)
						break;
					if (currentState.command == PACKET_WDCREDENTIALS)
						break;
					throw new ProtocolException(
							"PACKET_INIT_CONNECT or PACKET_INIT_PRE_CONNECT expected but got command "
									+ currentState.command);
				case 3:
					break;
				default:
					throw new IllegalStateException("Unexpected connectState: " + wd.getConnectState());
				}

				// Swaps in the parked state for the channel named by the next byte. Relabelling it
				// WRITE2 makes the block below read that channel byte, and the increment cancels
				// that block's decrement, so the parked payload length is kept.
				if (currentState.command == PACKET_RESUME_VIRTUAL_WRITE) {
					int channel = buffer[offset];
					int pos = currentState.received;
					if (interruptedVirtualWrites.get(channel) == null)
						throw new ProtocolException("No interrupted virtual write to resume on channel " + channel);
					resume(channel);
					currentState.command = PACKET_VIRTUAL_WRITE2;
					currentState.length++;
				}

				// Virtual writes go to the channel's stream, which first gets a frame header with
				// the payload length.
				if (currentState.command == PACKET_VIRTUAL_WRITE0 || currentState.command == PACKET_VIRTUAL_WRITE1
						|| currentState.command == PACKET_VIRTUAL_WRITE2) {
					currentState.channel = buffer[offset];
					offset++;

					VirtualStream virtualStream = wd.getVirtualStream((byte) currentState.channel);
					consumer = virtualStream;
					// For example, a WRITE1 length of 5 leaves 4 payload bytes for the stream.
					int newLength = currentState.length;
					if (currentState.command == PACKET_VIRTUAL_WRITE1
							|| currentState.command == PACKET_VIRTUAL_WRITE2) {
						newLength--;
					}
					// The length of WRITE1 and WRITE2 counts the channel byte, which has been read.
					currentState.length = newLength;
					virtualStream.writeFrameHeader(newLength);
				} else {
					consumer = wd.getWdStream();
				}
				currentState.state = FILL_CONSUMER;
				break;

			case FILL_CONSUMER:
				// Takes what the buffer holds, up to the bytes still owed; a zero-length command
				// completes on its first pass with no data.
				int curTo = Math.min(bufferLen - offset, currentState.length - currentState.received);
				if (curTo != 0)
					consumer.consumeData(buffer, offset, curTo, qosType);
				offset += curTo;
				currentState.received += curTo;
				if (currentState.received == currentState.length) {
					byte command = currentState.command;
					// If not a virtual write then process the command.
					if (command != PACKET_VIRTUAL_WRITE0 && command != PACKET_VIRTUAL_WRITE1
							&& command != PACKET_VIRTUAL_WRITE2) {
						// The payload has gone to wd.getWdStream(), and processNextCmd is then
						// told the command and its length.
						wd.processNextCmd(command, currentState.length);
					}
					consumer = null;
					currentState.reset();
				}
				break;

			// Discards the rest of this buffer and starts the next one at GET_COMMAND.
			case ILLEGAL_STATE:
			default:
				currentState.state = GET_COMMAND;
				offset = bufferLen;
				break;
			}

			// Set on every state step, including the illegal one.
			wd.setActivityFound(true);
		}
	}

	@Override
	public void endConsuming(int code, Throwable e) {
		// The driver closes with the same code and cause that ended the input.
		wd.close(code, e);
	}

	public int getSSLOverhead() {
		return wd.getSSLOverhead();
	}

	@Override
	public void setDataConsumer(DataConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public void warn(Throwable e) {
		wd.reportError(e);
	}

	public void writePacketPingNOP() {
		wd.writePacketPingNOP();
	}
}
