package com.pelvaro.client.module.vd.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

public class AudioVirtualDriver extends VirtualDriver  {

	private static byte[]             		m_encodedBuff                   = new byte[2047];
	private static boolean		    		m_bEnableRecording				= false;
	private static final int				MAX_DATA_SIZE					= 2047;
	private static final int				SIZEOF_ACK_PACKET				= 5;
	private static final int				COUNT_ACK_PACKETS				= 128;
	private static final int				SIZEOF_ACK_BUFFER				= SIZEOF_ACK_PACKET * COUNT_ACK_PACKETS;
	private static final int				CAM_FLOW_CONTROL_VERSION		= 1;
	private static final int				CAM_AUDIO_CAPABILITIES			= 1;

	private static final VirtualDriverParameters AU_MODULE_PARAMETERS = new VirtualDriverParameters(
			"Audio",
			1,
			2,
			"CTXCAM ",
			1024*4,
			0,
			0
			);

	private int m_decoderBufferSize = 0;
	private int m_nAcks = 0;
	private int m_ackBufferOffset = 0;
	private byte[] m_ackBuffer = null;
	private byte[] m_decoderBuff = null;
	private AudioDecoder m_currDecoder = null;
	private AudioEncoder m_currEncoder = null;
	private boolean m_bHaveAudioFocus = false;
	private IAudioFocusQueryCallback m_focusQueryCallback = () -> m_bHaveAudioFocus;
	private SparseArray<AudioDecoder> m_availableDecoders = null;

	private SparseArray<AudioEncoder> m_availableEncoders = null;
	private AudioManager.OnAudioFocusChangeListener m_audioFocusListener = (focusChange) -> m_bHaveAudioFocus = (focusChange == AudioManager.AUDIOFOCUS_GAIN);

	private AudioManager m_audioManager;

	public AudioVirtualDriver() {
		super(AU_MODULE_PARAMETERS);
	}

	/**
	 * INTERNAL
	 *
	 * Close decoder
	 */
	private void closeDecoder() {

		// Free the decoder
		if (null != m_currDecoder) {
			m_currDecoder.close();
			m_currDecoder = null;
		}
	}

	private void closeDriver() {

		closeDecoder();
		closeEncoder();
	}

	/**
	 * INTERNAL
	 *
	 * Close encoder
	 */
	private void closeEncoder() {

		// Free the encoder
		if (null != m_currEncoder) {
			m_currEncoder.close();
			m_currEncoder = null;
		}
	}

	/**
	 * INTERNAL
	 *
	 * Close the codec
	 */
	private void doClose(final int iCommType) {

		switch (iCommType) {
		case 1 : {
			// Free the decoder
			closeDecoder();
			break;
		}
		case 2 : {
			// Free the encoder
			closeEncoder();
			break;
		}
		default : break;
		}
	}
	
	/**
	 * INTERNAL
	 *
	 * Get close packet
	 */
	private final void getClosePacket() throws IOException {

		// Relinquish audio focus
		if (1 == m_audioManager.abandonAudioFocus(m_audioFocusListener)) {
			m_bHaveAudioFocus = false;
		}

		// Get close packet
		final int iCommType = vStream.readUInt1();

		// Send AudioVirtualDriver flow control
		sendFlowControl(1, 0);

		// Now close
		doClose(iCommType);
	}

	/**
	 * INTERNAL
	 *
	 * Get init packet
	 */
	private final void getInitPacket() throws IOException {

		// Get init packet
		vStream.readUInt1();
		vStream.readUInt1();

		//send AudioVirtualDriver flow control
		sendFlowControl(64, 64);
	}

	/**
	 * INTERNAL
	 *
	 * Get open packet
	 */
	private void getOpenPacket() throws IOException {

		// Get open packet
		final int iCommType = vStream.readUInt1();
		final int wFormatTag = vStream.readUInt2();
		final int nChannels = vStream.readUInt2();
		vStream.readInt4();

		// 1 = playback (server to client), 2 = capture (client to server)
		if (1 == iCommType) {
			m_bHaveAudioFocus = (m_audioManager.requestAudioFocus(m_audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
			
			openDecoder(wFormatTag, nChannels);
			
			sendFlowControl(1, 0);
		} else if (2 == iCommType) {
			sendOpenPacketResponse(openEncoder(wFormatTag, nChannels));
		}
	}

	/**
	 * INTERNAL
	 *
	 * Get read packet and send data
	 */
	private void getReadRequest() throws IOException {

		// Get read packet
		vStream.readUInt1();
		final int wMaxPacketSize = vStream.readUInt2();
		final int wPacketCount = vStream.readUInt2();

		// Send captured blocks
		sendReadResponse(wMaxPacketSize, wPacketCount);
	}

	/**
	 * INTERNAL
	 *
	 * Get record packet (play)
	 */
	private final void getRecordPacket(final boolean bPlay) throws IOException {

		// Get data from packet
		vStream.readUInt1();

		//send AudioVirtualDriver flow control
		sendFlowControl(1, 0);
	}

	/**
	 * INTERNAL
	 *
	 * Get reset packet
	 */
	private final void getResetAck() throws IOException {

		// Get data from packet
		vStream.readUInt1();

		//send AudioVirtualDriver flow control
		sendFlowControl(1, 0);
	}

	/**
	 * INTERNAL
	 *
	 * Get write packet and write data to decoder.
	 * If it writes data, flow control should be written after.
	 */
	private void getWritePacket() throws IOException {

		// Get data from packet
		vStream.readUInt1();
		final int wMaxPacketSize = vStream.readUInt2();
		final int nSizeOfAudioPDU = vStream.readUInt2();
		vStream.skipBytes(2);

		// Skip any data in the packet
		if (wMaxPacketSize > 8) {
			vStream.skipBytes(wMaxPacketSize - 8);
		}

		// Write data to decoder and play it
		if (m_decoderBufferSize < nSizeOfAudioPDU) {

			m_decoderBufferSize = nSizeOfAudioPDU;
			m_decoderBuff = new byte[m_decoderBufferSize];
		}

		vStream.readBytes(m_decoderBuff, 0, nSizeOfAudioPDU);
		m_currDecoder.write(m_decoderBuff, 0, nSizeOfAudioPDU);

		//send AudioVirtualDriver flow control
		sendFlowControl(1, 1);
	}

	/**
	 * INTERNAL
	 *
	 * @return true if codec type/format is supported
	 */
	private boolean isSupportedFormat(final int iCommType, final int wFormatTag, final int nChannels) {
		AudioCodec codec = null;
		switch(iCommType) {
		// Playback, server (host) to client
		case 1 : {
			codec = m_availableDecoders.get(Integer.valueOf(wFormatTag));
			break;
		}
		// Capture, client to server (host)
		case 2 : {
			codec = m_availableEncoders.get(Integer.valueOf(wFormatTag));
			break;
		}
		default : break;
		}
		return null != codec ? codec.isSupported(wFormatTag, nChannels) : false;
	}

	/**
	 * INTERNAL
	 *
	 * @return true on success
	 */
	private boolean openDecoder(final int wFormatTag, final int nChannels) {
		m_currDecoder = m_availableDecoders.get(Integer.valueOf(wFormatTag));
		return null != m_currDecoder ? m_currDecoder.open(wFormatTag, nChannels) : false;
	}

	/**
	 * INTERNAL
	 *
	 * Open encoder (for audio capture)
	 *
	 * @return true if open
	 */
	private boolean openEncoder(final int wFormatTag, final int nChannels) {

		m_currEncoder = m_availableEncoders.get(Integer.valueOf(wFormatTag));
		return  null != m_currEncoder ? m_currEncoder.open(wFormatTag, nChannels) : false;
	}

	/**
	 * INTERNAL
	 *
	 * Send flow control message to the host.
	 * If dwFlowType is 0 then nothing happens in this function.
	 */
	private final void sendFlowControl(final int dwFlowType, final int dwFlowSize) throws IOException {

		// Write the message
		 if ((dwFlowType > 0) && (dwFlowSize > 0)) {

			// Send two acknowledgment packets
			// Create a new acknowledgment buffer if the structure is full

			if ((m_nAcks + 2) > COUNT_ACK_PACKETS) {

				// Create an acknowledgment record
				m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
				m_nAcks = 0;
				m_ackBufferOffset = 0;
			}

			m_nAcks += 2;

			m_ackBuffer[m_ackBufferOffset++] = (byte) 0x80;
			m_ackBuffer[m_ackBufferOffset++] = 0x01;
			m_ackBuffer[m_ackBufferOffset++] = 0x00;
			m_ackBuffer[m_ackBufferOffset++] = (byte) dwFlowType;
			m_ackBuffer[m_ackBufferOffset++] = 0x00;

			vStream.writeBytes(m_ackBuffer, m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);

			m_ackBuffer[m_ackBufferOffset++] = (byte)0x80;
			m_ackBuffer[m_ackBufferOffset++] = 0x02;
			m_ackBuffer[m_ackBufferOffset++] = 0x00;
			m_ackBuffer[m_ackBufferOffset++] = (byte) (dwFlowSize & 0xFF);
			m_ackBuffer[m_ackBufferOffset++] = 0x00;

			vStream.writeBytes(m_ackBuffer,  m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);

			vStream.flush();

		} else if (dwFlowType > 0) {
			// Send an acknowledgment packet
			// Create a new acknowledgment buffer if the structure is full

			if (m_nAcks == COUNT_ACK_PACKETS) {
				// Create an acknowledgment record
				m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
				m_nAcks = 0;
				m_ackBufferOffset = 0;
			}

			m_nAcks += 1;

			m_ackBuffer[m_ackBufferOffset++] = (byte) 0x80;
			m_ackBuffer[m_ackBufferOffset++] = 0x01;
			m_ackBuffer[m_ackBufferOffset++] = 0x00;
			m_ackBuffer[m_ackBufferOffset++] = (byte) dwFlowType;
			m_ackBuffer[m_ackBufferOffset++] = 0x00;

			vStream.writeBytes(m_ackBuffer,  m_ackBufferOffset - SIZEOF_ACK_PACKET, SIZEOF_ACK_PACKET);

			vStream.flush();
		}
	}

	/**
	 * INTERNAL
	 *
	 * Send the open reply back to the server from the client
	 */
	private void sendOpenPacketResponse(final boolean bOpen) throws IOException {

		// Write the messages
		final ByteArrayOutputStream message = new ByteArrayOutputStream();

		message.write(0x84);
		message.write(0x02);

		LittleEndianUtils.writeInt16(message, MAX_DATA_SIZE);
		LittleEndianUtils.writeInt16(message, 0x06);

		if (bOpen) {
			message.write(0x0);
		} else {
			message.write(0xFF);
		}

		final byte[] ed = message.toByteArray();

		vStream.writeBytes(ed, 0, ed.length);
		vStream.flush();

		sendFlowControl(1, 0);
	}
	
	/**
	 * INTERNAL
	 *
	 * Send captured audio back to the server from the client
	 */
	private void sendReadResponse(final int wMaxPacketSize, int wPacketCount) throws IOException {
		
		// Limit the number of packets sent at once
		if (wPacketCount>6) {
			wPacketCount = 6;
		}
		
		// Send captured audio packet to server
		for (int n = 0; n < wPacketCount; n++) {
			
			final ByteArrayOutputStream message = new ByteArrayOutputStream();

			message.write(0x83);
			message.write(0x02);

			LittleEndianUtils.writeInt16(message, 0x06);

			final int iReadLength = Math.min(wMaxPacketSize, m_encodedBuff.length);
			final int iBytesRead = (null != m_currEncoder) ? m_currEncoder.read(m_encodedBuff, 0, iReadLength).getFirst() : 0;

			LittleEndianUtils.writeInt16(message, iBytesRead);

			if (iBytesRead > 0) {
				message.write(m_encodedBuff, 0, iBytesRead);
			}
			
			final byte[] ed = message.toByteArray();

			vStream.writeBytes(ed, 0, ed.length);
			vStream.flush();
			
			//send AudioVirtualDriver flow control request
			sendFlowControl(1, 1);
		}
	}

	/**
	 * INTERNAL
	 *
	 * Send capabilities indicating what codecs we support
	 */
	private void sendRequestCapInfo() throws IOException {
		final int iCommType = vStream.readUInt1();

		final int wQualities = vStream.readUInt2();
		final int wVersion = vStream.readUInt2();

		// Skip the rest of the header
		if (wQualities > 0x6) {
			final int l = wQualities - 0x6;
			vStream.skipBytes(l);
		}

		final int cFormats = wVersion;

		// Compare formats that the host offers
		// against what the client supports.
		final int[] wFormatTag = new int[cFormats];
		final int[] nChannelsTag = new int[cFormats];
		
		int wMatchFormats = 0;
		for (int i = 0; i < cFormats; i++)
		{
			wFormatTag[i] = vStream.readUInt2();
			nChannelsTag[i] = vStream.readUInt2();

			if (isSupportedFormat(iCommType, wFormatTag[i], nChannelsTag[i])) {
				wMatchFormats++;
			}
		}

		final int wRetVersion = 6;

		final ByteArrayOutputStream message= new ByteArrayOutputStream();

		message.write(0x82);
		message.write(iCommType);

		LittleEndianUtils.writeInt16(message, wRetVersion);

		// count of supported formats, followed by each supported format
		LittleEndianUtils.writeInt16(message, wMatchFormats);

		for (int i = 0; i < cFormats; i++)
		{
			if (isSupportedFormat(iCommType, wFormatTag[i], nChannelsTag[i])) {
				
				LittleEndianUtils.writeInt16(message, wFormatTag[i]);
				LittleEndianUtils.writeInt16(message, nChannelsTag[i]);
			}
		}
		
		byte[] ed = message.toByteArray();

		// Write the messages
		vStream.writeBytes(ed, 0, ed.length);
		vStream.flush();

		//send AudioVirtualDriver flow control
		sendFlowControl(1, 1);
	}

	/**
	 * Sets extra init data for the audio handshake
	 */
	@Override
	public void addInitResponseData(final PatchableOutputStream message) {
		LittleEndianUtils.writeInt16(message, MAX_DATA_SIZE);
		message.write(CAM_AUDIO_CAPABILITIES);
		LittleEndianUtils.writeInt32(message, (m_bEnableRecording) ? 1 : 0);
	}

	/**
	 * INTERNAL
	 */
	@Override
	protected final void driverShutdown() {
		closeDriver();
	}

	/**
	 * INTERNAL
	 */
	@Override
	protected final void driverStart() {
		// no-op.
	}

	/**
	 * INTERNAL
	 */
	@Override
	public void initialize(final Profile icaProfile) throws VirtualDriverException {

		m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
		m_bEnableRecording = Platform.isAudioRecordingSupported() && 2 == Profile.ProfileValues.getInt(icaProfile, ICAProfile.audioSettingKey, 10, 0);

		m_availableDecoders = new SparseArray<AudioDecoder>() {
			{
				put(Integer.valueOf(4), new VorbisAudioDecoder(m_focusQueryCallback));
				put(Integer.valueOf(5), new SpeexAudioDecoder(m_focusQueryCallback));
			}
		};
		if (m_bEnableRecording) {
			m_availableEncoders = new SparseArray<AudioEncoder>() {
				{
					put(Integer.valueOf(4), new VorbisAudioEncoder());
					put(Integer.valueOf(5), new SpeexAudioEncoderV2());
				}
			};
		}
	}

	/**
	 * INTERNAL
	 */
	@Override
	protected final void processCommand() throws IOException {

		// Get data from packet
		final byte cmd = vStream.readByte();

		switch (cmd) {
		case 2: {
			getClosePacket();
			break;
		}
		case 3: {
			getWritePacket();
			break;
		}
		case 9: {
			sendFlowControl(1, 0);
			break;
		}
		case 10: {
			sendFlowControl(1, 0);
			break;
		}
		case 5: {
			sendRequestCapInfo();
			break;
		}
		case 1: {
			getOpenPacket();
			break;
		}
		case 6: {
			getReadRequest();
			break;
		}
		case 4: {
			getResetAck();
			break;
		}
		case 0: {
			getInitPacket();
			break;
		}
		case 7: {
			getRecordPacket(true);
			break;
		}
		case 8: {
			getRecordPacket(false);
			break;
		}
		default: {
			throw new ProtocolException("Audio unknown command: " + ClientUtil.toHexByte(cmd));
		}
		}
	}

	public void setContext(final Context context) {
		m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
