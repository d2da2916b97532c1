/*
 * Static helpers for the audio virtual channel. They build the little-endian reply packets the
 * client sends back (read data, volume and mute updates, add-device, open result and capability
 * lists) and wrap each incoming command header and stream into a request object. They also pick
 * reliable or unreliable transport, turn on echo cancellation and seed the default device table.
 * Detail logging keeps shared static counters in one-second windows, where each track method first
 * accumulates into its window and then flushes a message built from the current totals.
 */
package com.pelvaro.client.module.vd.audio;

import app.receiver.ReceiverConfigHolder;

import app.resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import android.media.AudioDeviceInfo;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.SparseArray;

import com.pelvaro.client.module.vd.audio.commands.AudioCmdCapInfoRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdCloseRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdInitRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdOpenRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdReadRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdRecordPacketRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdResetAckRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdSetControlRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdWriteRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.QosCapability;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.LogThrottled;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import audio.FeatureFlags;

import lombok.SneakyThrows;

public class AudioUtils {
    private static final String TAG = "AudioUtils";

    private static ConcurrentHashMap<Integer, String> mProductNameMap;
    static {

        mProductNameMap = new ConcurrentHashMap<>();
    }

    public static boolean isSessionResumed = false;


    /**
     * Unreliable transport is returned only when three things hold: the subchannel is ready, the
     * encoder is an OpusAudioEncoder, and EDT lossy is enabled. Every other case falls back to
     * reliable, so a ready subchannel with a Speex encoder still gets IcaTransportReliable.
     */
    public static QosCapability.QosType determineReliabilityType(AudioEncoder encoder) {
        if(!ClientUtil.isSubchannelReady()){
            LogThrottled.INSTANCE.logDebug("determineReliabilityType", TAG, "SubChannel is not created, use reliable channel.", 10000);
            return QosCapability.QosType.IcaTransportReliable;
        }
        LogThrottled.INSTANCE.logDebug("determineReliabilityType", TAG, "SubChannel is created, checking encoder type further.", 10000);

        // Only Opus output goes over the lossy path, so packet loss there does not affect the
        // other codecs' streams.
        if(encoder instanceof OpusAudioEncoder && ClientUtil.isEdtLossyEnabled()){
            LogThrottled.INSTANCE.logDebug("prepareReadPacketUnReliable", "EDTlossySendFlow", "prepareReadPacket: Sending EDT lossy buffer, length:  encoderType: "+ encoder, 10000);
            return QosCapability.QosType.IcaTransportUnreliable;
        }
        LogThrottled.INSTANCE.logDebug("prepareReadPacketReliable", "EDTlossySendFlow", "prepareReadPacket: Sending reliable buffer, length:  encoderType: "+ encoder, 10000);
        return QosCapability.QosType.IcaTransportReliable;

    }

    @SneakyThrows
    public static byte[] prepareReadPacket(int length,int virtualDeviceId,byte[] data) {
        //response packet, type of 0x83
        PatchableOutputStream byteOut = new PatchableOutputStream();

        byteOut.write(0x83);
        //virtual device index
        byteOut.write(virtualDeviceId);
        //status
        LittleEndianUtils.writeInt16(byteOut, 6);
        //buffer length
        LittleEndianUtils.writeInt16(byteOut, length);

        // With length 0 only the six header bytes are produced, and data is never read.
        if (length > 0) {
            byteOut.write(data, 0, length);
        }

        return byteOut.toByteArray();
    }


    @SneakyThrows
    public static byte[] getControlUpdateVolumePacket(int virtualDeviceId, float volumeLevel) {
        // The float is sent as its raw IEEE 754 bit pattern, so the receiver can rebuild the exact
        // value from the four bytes.
        int int32VolumeValue=Float.floatToRawIntBits(volumeLevel);
        PatchableOutputStream byteOut = new PatchableOutputStream();
        /* header */
        byteOut.write(0x85);
        byteOut.write(virtualDeviceId);
        /* status code */
        byteOut.write(0);
        /* mute */
        byteOut.write(0);
        /* volume level */
        byteOut.write(int32VolumeValue);
        // The shifted writes emit the 32-bit pattern least-significant byte first, which matches
        // the int16 fields written elsewhere.
        byteOut.write(int32VolumeValue >> 8);
        byteOut.write(int32VolumeValue >> 16);
        byteOut.write(int32VolumeValue >> 24);

        return byteOut.toByteArray();
    }


    /**
     * The mute update has the same eight-byte shape as the volume update: 0x85, device id, status
     * 3, a zero byte, the mute flag (1 muted, 0 not), then three zero bytes where the volume bits
     * would sit.
     */
    @SneakyThrows
    public static byte[] getControlUpdateMutePacket(int virtualDeviceId, boolean mute) {
        PatchableOutputStream byteOut = new PatchableOutputStream();
        /* header */
        byteOut.write(0x85);
        byteOut.write(virtualDeviceId);
        /* status code */
        byteOut.write(3);
        /* mute */
        byteOut.write(0);
        byteOut.write(mute?1:0);
        byteOut.write(0);
        byteOut.write(0);
        byteOut.write(0);
        return byteOut.toByteArray();
    }



    /**
     * Add-device layout: 0x86, device id, direction byte (2 input, 1 output), state and role
     * bytes, three int16 fields (0, 0, 11), the UTF-16LE name, then a two-byte zero. A name of n
     * characters gives 11 + 2n + 2 bytes.
     */
    @SneakyThrows
    public static byte[] getAddDeviceRequest(int virtualDeviceId, AudioInfo audioInfo) {
        PatchableOutputStream byteOut = new PatchableOutputStream();

        byteOut.write(0x86);

        //virtual device index
        byteOut.write(virtualDeviceId);

        //device type: 2 for input, 1 for output
        if (audioInfo.isInputDevice()) {
            byteOut.write(2);
        } else {
            byteOut.write(1);
        }

        //device state
        byteOut.write(audioInfo.getDeviceState());

        //device role
        byteOut.write(audioInfo.getDeviceRole());

        LittleEndianUtils.writeInt16(byteOut, 0);

        LittleEndianUtils.writeInt16(byteOut, 0);

        LittleEndianUtils.writeInt16(byteOut, 11);

        //Device name
        byteOut.write(audioInfo.getDeviceName().getBytes(StandardCharsets.UTF_16LE));
        // Two zero bytes end the UTF-16LE name, so the receiver can find its end without a
        // separate length field.
        LittleEndianUtils.writeInt16(byteOut, 0);

        return byteOut.toByteArray();
    }

    /**
     * Open reply: 0x84, device id, int16 2047, int16 6, and one status byte that is 0 on success
     * and 255 on failure. The reply is always 7 bytes.
     */
    @SneakyThrows
    public static byte[] prepareOpenPacket(int virtualDeviceId, boolean status) {
        PatchableOutputStream byteOut = new PatchableOutputStream();

        byteOut.write(0x84);
        //virtual device index
        byteOut.write(virtualDeviceId);

        int supportedFormatsFlag = 2047;
        LittleEndianUtils.writeInt16(byteOut, supportedFormatsFlag);

        int maskFlag = 6;
        LittleEndianUtils.writeInt16(byteOut, maskFlag);

        byteOut.write(status ? 0 : 255);

        return byteOut.toByteArray();
    }

    /**
     * The supported count must come before the list, so the formats are walked twice. The first
     * pass counts and records the pairs for the log, and the second writes each supported pair as
     * two int16 values. For example, three requested formats with two supported give 0x82, id,
     * int16 6, int16 2 and 8 pair bytes, 14 bytes in total. Both format arrays must hold at least
     * getCount() entries.
     */
    @SneakyThrows
    public static byte[] getRequestCapInfo(AudioCmdCapInfoRequest request,
                                           AudioInfo audioInfo,
                                           SparseArray<AudioDecoder> decoders,
                                           SparseArray<AudioEncoder> encoders) {
        int index = 0;
        int supportedFormatsCount = 0;
        int virtualDeviceId = request.getDeviceId();
        StringBuilder traceBuilder = new StringBuilder();
        traceBuilder.append("virtualDeviceId=" + virtualDeviceId + " supports [format:subformat]=");

        PatchableOutputStream byteOut = new PatchableOutputStream();

        byteOut.write(0x82);
        //virtual device index
        byteOut.write(virtualDeviceId);

        int totalFormats = request.getCount();
        LittleEndianUtils.writeInt16(byteOut, 6);

        int[] formats = request.getFormatArray();
        int[] subFormats = request.getSubFormatArray();

        for (index = 0; index < totalFormats; index++) {
            if (isSupportedFormat(formats[index], subFormats[index], audioInfo, decoders, encoders)) {
                ++supportedFormatsCount;
                traceBuilder.append(String.format("[%1$d,%2$d]", formats[index], subFormats[index]));
            }
        }

        /* number of supported formats */
        LittleEndianUtils.writeInt16(byteOut, supportedFormatsCount);
        // This pass must repeat the first pass's decisions exactly, or the count written above
        // will not match the pairs that follow.
        for (index = 0; index < totalFormats; index++) {
            if (isSupportedFormat(formats[index], subFormats[index], audioInfo, decoders, encoders)) {
                LittleEndianUtils.writeInt16(byteOut, formats[index]);
                LittleEndianUtils.writeInt16(byteOut, subFormats[index]);
            }
        }

        LogFacade.logInfo(TAG, "Capability information to be sent back to server: " + traceBuilder + " count=" + supportedFormatsCount + "/" + totalFormats);
        return byteOut.toByteArray();
    }

    /**
     * Input devices are checked against the encoders, because the client encodes what it records,
     * and output devices against the decoders. Both tables are keyed by format id, and a format
     * with no codec in the table is unsupported.
     */
    public static boolean isSupportedFormat(int format, int sub_format, AudioInfo audioInfo,
                                            SparseArray<AudioDecoder> decoders,
                                            SparseArray<AudioEncoder> encoders) {
        AudioCodec audioCodec;
        if (audioInfo.isInputDevice()) {
            audioCodec = encoders.get(format);
        } else {
            audioCodec = decoders.get(format);
        }
        if (audioCodec != null) {
            return audioCodec.isSupported(format, sub_format);
        }
        return false;
    }

    /**
     * Output statistics are shared static state across all devices and are reset only by
     * flushOutputLog.
     */
    private static long totalBufferSize = 0L;
    private static int writeCmdCount = 0;
    private static long outputBeginTime = 0L;
    static boolean outputLogDue = false;
    /**
     * Runs only while detail logging is on. The first call more than 1000 ms after the window
     * began sets outputLogDue, restarts the window and returns without adding its own size. Every
     * other call clears the flag and adds to the totals, so the flag stays true only until the
     * next call. For example, with the window starting at t=0, calls at 400 and 900 add, and a
     * call at 1200 marks the window due.
     */
    static void accumulateOutputStats(long writeBufferSize) {
        if (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue()) {
            long now = System.currentTimeMillis();
            if (now - outputBeginTime > 1000) {
                outputLogDue = true;
                outputBeginTime = now;
                return;
            }
            outputLogDue = false;
            totalBufferSize += writeBufferSize;
            writeCmdCount++;
        }
    }

    /**
     * Starts the first window. Without this call outputBeginTime stays 0, so the first accumulate
     * call marks a window due at once.
     */
    public static void beginOutputLog() { outputBeginTime = System.currentTimeMillis(); }
    /**
     * The message is logged and the totals zeroed only while detail logging is on and a window has
     * just closed. Callers format the message before calling here, so it carries the totals of the
     * finished window.
     */
    static void flushOutputLog(String tag, String format) {
        if (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue() && outputLogDue) {
            LogFacade.logInfo(tag, format);
            totalBufferSize = 0;
            writeCmdCount = 0;
        }
    }

    /**
     * Input statistics mirror the output ones and are driven by read commands.
     */
    private static int totalRequestedBytes = 0;
    private static int totalRequestPackets = 0;
    private static long inputBeginTime = 0L;
    static boolean inputLogDue = false;
    private static int readCmdCount = 0;
    /**
     * Uses the same one-second window rule as accumulateOutputStats, for read requests. The call
     * that closes a window sets inputLogDue and is not itself counted.
     */
    static void accumulateInputStats(int requestedBytes, int requestedPackets) {
        if (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue()) {
            long now = System.currentTimeMillis();
            if (now - inputBeginTime > 1000) {
                inputLogDue = true;
                inputBeginTime = now;
                return;
            }
            inputLogDue = false;
            totalRequestedBytes += requestedBytes;
            totalRequestPackets += requestedPackets;
            readCmdCount++;
        }
    }
    /**
     * Starts the first input window, with the same effect on the first call as beginOutputLog.
     */
    public static void beginInputLog() { inputBeginTime = System.currentTimeMillis(); }
    /**
     * Logs and clears the three input totals only when a window has just closed.
     */
    static void flushInputLog(String tag, String format) {
        if (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue() && inputLogDue) {
            LogFacade.logInfo(tag, format);
            totalRequestedBytes = 0;
            totalRequestPackets = 0;
            readCmdCount = 0;
        }
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdCapInfoRequest createCapInfoRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        // The request is returned only after initialise has run, and any exception it throws goes
        // to the caller.
        AudioCmdCapInfoRequest capInfo = new AudioCmdCapInfoRequest();
        capInfo.initialise(header, stream);
        return capInfo;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdCloseRequest createCloseRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        LogFacade.logVerbose("SpeakerLatencyTrack","createCloseRequest: " + System.currentTimeMillis());
        AudioCmdCloseRequest closeCmd = new AudioCmdCloseRequest();
        closeCmd.initialise(header, stream);
        return closeCmd;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdInitRequest createInitRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        AudioCmdInitRequest initCmd = new AudioCmdInitRequest();
        initCmd.initialise(header,stream);
        return initCmd;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdOpenRequest createOpenRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        LogFacade.logVerbose("SpeakerLatencyTrack","createOpenRequest: " + System.currentTimeMillis());
        AudioCmdOpenRequest openCmd = new AudioCmdOpenRequest();
        openCmd.initialise(header, stream);
        return openCmd;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdReadRequest createReadRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {

        AudioCmdReadRequest readCmd = new AudioCmdReadRequest();
        readCmd.initialise(header,stream);


        return readCmd;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param isStart  True for starting to record packets, False for stopping to record packets.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdRecordPacketRequest createRecordPacketRequest(AudioCommandHeader header, boolean isStart, VirtualStream stream) throws Exception {
        AudioCmdRecordPacketRequest recordCmd = new AudioCmdRecordPacketRequest();
        recordCmd.initialise(header, stream, isStart);
        return recordCmd;
    }

    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdResetAckRequest createResetAckRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {

        AudioCmdResetAckRequest resetCmd = new AudioCmdResetAckRequest();
        resetCmd.initialise(header, stream);
        return resetCmd;
    }


    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdSetControlRequest createSetControlRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        AudioCmdSetControlRequest controlCmd = new AudioCmdSetControlRequest();
        controlCmd.initialise(header, stream);
        return controlCmd;
    }



    /**
     * Create audio command specified by audioCmd
     *
     * @param header   specifies header of the audio command.
     * @param stream Stream containing data of the audio command.
     * @return AudioCommand object.
     */
    public static AudioCmdWriteRequest createWriteRequest(AudioCommandHeader header, VirtualStream stream) throws Exception {
        AudioCmdWriteRequest writeRequest = new AudioCmdWriteRequest();
        writeRequest.initialise(header, stream);
        return writeRequest;
    }

    /**
     * Create audio command for device
     *
     * @param pcmOutRawData raw write data
     * @param pcmOutDataOffset data offset
     * @return AudioCommand object.
     */
    public static AudioCmdWriteRequest createWriteRequest(byte[] pcmOutRawData,int pcmOutDataOffset) throws Exception {
        // The first byte at the offset becomes the command header, and the body is parsed from the
        // next byte. With offset 10, byte 10 is the header and parsing starts at 11.
        AudioCommandHeader header = new AudioCommandHeader(pcmOutRawData[pcmOutDataOffset]);
        AudioCmdWriteRequest writeRequest = new AudioCmdWriteRequest();
        writeRequest.initialise(header, pcmOutRawData,pcmOutDataOffset + 1);
        return writeRequest;
    }

    /**
     * Create audio command to start RecordPacket.
     *
     * @param audioCmd specifies audio command
     * @return AudioCommand object.
     */
    public static AudioCmdRecordPacketRequest createStartRecordPacketRequest(AudioCommandHeader audioCmd, VirtualStream stream) throws Exception {
        // Same as createRecordPacketRequest with isStart set to true.
        return AudioUtils.createRecordPacketRequest(audioCmd, true, stream);
    }

    /**
     * Create audio command to stop RecordPacket.
     *
     * @param audioCmd specifies audio command
     * @return AudioCommand object.
     */
    public static AudioCmdRecordPacketRequest createStopRecordPacketRequest(AudioCommandHeader audioCmd, VirtualStream stream) throws Exception {
        // Same as createRecordPacketRequest with isStart set to false.
        return AudioUtils.createRecordPacketRequest(audioCmd, false, stream);
    }

    /**
     * Enable acoustic echo cancellation for an audio session.
     * @param audioSessionID audio session ID
     * @return the enabled canceler, or null if it could not be enabled
     */
    public static AcousticEchoCanceler enableAcousticEchoCanceler(Integer audioSessionID) {
        // The feature flag lookup passes true as the fallback, so echo cancellation is attempted
        // unless the flag turns it off. Null comes back when the flag is off, the effect is
        // unavailable, the session id is null, create returns null or any exception is thrown.
        AcousticEchoCanceler acousticEchoCanceler = null;
        boolean isAcousticEchoCancellerEnable =
                FeatureFlags.getInstance()
                        .getBoolean(SessionManager.getInstance().getContext().getString(ResourceIds.echoCancellationKey), true);
        if (isAcousticEchoCancellerEnable) {
            try {
                // Availability is checked before create, and create's result is still null-checked
                // before it is enabled.
                if (AcousticEchoCanceler.isAvailable() && audioSessionID != null) {
                    LogFacade.logVerbose(TAG, "AcousticEchoCanceler available audioSessionId is " + audioSessionID);
                    acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionID);
                    if (acousticEchoCanceler != null) {
                        acousticEchoCanceler.setEnabled(true);
                        LogFacade.logVerbose(TAG, "aec enabled? " + acousticEchoCanceler.getEnabled());
                        return acousticEchoCanceler;
                    }
                }
            } catch (Exception e) {
                LogFacade.logWarningSimple(TAG, "Failed to enable echo cancellation: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * initialize audio device
     * @param audioDevices audio devices
     * @param audioDriverApi audio driver API
     */
    public static void initializeAudioDevices(ConcurrentMap<Integer, AudioInfo> audioDevices,int audioDriverApi ) {

        // Device 1 is always output and device 2 always input, and these keys are the virtual
        // device ids used in packets. Driver API 4 and up uses one shared name with 255 as the
        // fourth constructor argument; older APIs use separate names with 1 and 2. put replaces
        // any entries already stored under those keys.
        if (audioDriverApi >= 4) {
            //v2 Add device to output
            audioDevices.put(1, new AudioInfo(1, false, 1, 255, "Citrix HDX Audio"));

            //v2 Add device to Input
            audioDevices.put(2, new AudioInfo(2, true, 1, 255, "Citrix HDX Audio"));
        } else {

            //v1 Add device to output
            audioDevices.put(1, new AudioInfo(1, false, 1, 1, "CAM_DEVICE_PCM_OUT"));

            //v1 Add device to Input
            audioDevices.put(2, new AudioInfo(2, true, 1, 2, "CAM_DEVICE_PCM_IN"));

        }
    }


    /**
     * Maps a numeric device type to an analytics label and sends the number as the event value.
     * Unlisted codes go to "Other device", so 26 sends "BT Device" with "26".
     */
    public static void sendAnalyticsEvent(int deviceType) {
        switch (deviceType)
        {
            case 3: {
                AnalyticsTracker.getInstance().trackEvent("Other headset",
                        String.valueOf(deviceType));
                break;
            }
            case 2: {
                AnalyticsTracker.getInstance().trackEvent("Builtin Speaker",
                        String.valueOf(deviceType));

                break;
            }
            case 1: {
                AnalyticsTracker.getInstance().trackEvent("Builtin Earpiece",
                        String.valueOf(deviceType));

                break;
            }
            case 7:
            case 8:
            case 26:
            case 27: {
                AnalyticsTracker.getInstance().trackEvent("BT Device",
                        String.valueOf(deviceType));

                break;
            }
            case 11:
            case 22: {
                AnalyticsTracker.getInstance().trackEvent("USB Device",
                        String.valueOf(deviceType));

                break;
            }
            case 25: {
                AnalyticsTracker.getInstance().trackEvent("Remote Device",
                        String.valueOf(deviceType));

                break;
            }
            default:
            {
                AnalyticsTracker.getInstance().trackEvent("Other device",
                        String.valueOf(deviceType));

                break;
            }
        }
    }


    /**
     * The message arguments are evaluated after accumulation but before the flush resets the
     * counters, so a logged line reports the totals of the window that just closed.
     */
    public static void trackInputDataCall(int bufferSize, int requestedPackets,String command, int virtualDeviceId) {
        accumulateInputStats(bufferSize, requestedPackets);
        flushInputLog("AudioVirtualDriver", String.format("Received VDA command: %s, device id: %s, read cmd called count: %s, requestedBytes: %s, requestedPackets: %s", command, virtualDeviceId, readCmdCount, totalRequestedBytes, totalRequestPackets ));
    }

    /**
     * Follows the same accumulate-then-flush order as trackInputDataCall, for write commands on
     * the output window.
     */
    public static void trackOutputDataCall(long writeBufferSize,String command, int virtualDeviceId, String codecName ) {
        AudioUtils.accumulateOutputStats(writeBufferSize);

        flushOutputLog("AudioVirtualDriver", String.format("Received VDA command: %s, device id: %s, write cmd called count: %s, total buffer size: %s, decoder name is: %s", command, virtualDeviceId, writeCmdCount, totalBufferSize, codecName));
    }

    /**
     * Returns an empty string for any decoder other than the three listed types.
     */
    public static String getDecoderName(AudioDecoder audioDecoder) {
        String codecString;
        if (audioDecoder instanceof SpeexAudioDecoder) {
            codecString ="SpeexCodec";
        } else if (audioDecoder instanceof VorbisAudioDecoder) {
            codecString = "VorbisCodec";
        }else if (audioDecoder instanceof OpusAudioDecoder) {
            codecString = "OpusCodec";

        } else {
            codecString = "";
        }
        return codecString;
    }

    /**
     * These call counters follow the input and output windows rather than their own timers.
     */
    static private int encodeCalledCount = 0;
    static private int decodeCalledCount = 0;

    /**
     * Delegates to flushInputLog, so the encoder message is logged on the same window as read
     * commands. The counter resets only when that flush actually logged.
     */
    static void flushEncoderLog(String tag, String logPrint, boolean resetLogCount) {
        flushInputLog(tag, logPrint);
        if(resetLogCount) {
            AudioUtils.encodeCalledCount=
                    (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue() && inputLogDue) ? 0 : encodeCalledCount;
        }
    }

    /**
     * Counts only while no input window is due. inputLogDue is set by accumulateInputStats, so
     * this count depends on read commands moving the window forward.
     */
    private static void getEncoderCalledCount() {

        if(!inputLogDue) {
            encodeCalledCount++;
        }
    }

    /**
     * Increments first, so the logged count includes the current call.
     */
    public static void trackEncoderLogCall(String tag) {
        AudioUtils.getEncoderCalledCount();
        AudioUtils.flushEncoderLog(tag, String.format("Client encoder read %s times.", encodeCalledCount), true);
    }


    /**
     * Flushes on the output window and resets the decode count under the same condition that made
     * flushOutputLog log.
     */
    static void flushDecoderLog(String tag, String logPrint, boolean resetLogCount) {
        AudioUtils.flushOutputLog(tag, logPrint);
        if(resetLogCount) {
            AudioUtils.decodeCalledCount = (ReceiverConfigHolder.getSettings().getEnableAudioDetailLogValue() && outputLogDue) ? 0 : decodeCalledCount;
        }
    }

    /**
     * Counts decoder writes only while no output window is due.
     */
    private static void getDecoderCalledCount() {        if(!outputLogDue) {
        decodeCalledCount++;
    }
    }

    /**
     * Counts the call before flushing, so the reported total includes it.
     */
    public static void trackDecoderLogCall(String tag) {
        AudioUtils.getDecoderCalledCount();
        AudioUtils.flushDecoderLog(tag, String.format("Client decoder write %s times.", decodeCalledCount), true);
    }

    /**
     * Returns an empty string for any encoder other than the three listed types.
     */
    public static String getEncoderName(AudioEncoder audioEncoder) {
        String codecString;
        if (audioEncoder instanceof SpeexAudioEncoderV2) {
            codecString ="SpeexCodec";
        } else if (audioEncoder instanceof VorbisAudioEncoder) {
            codecString = "VorbisCodec";
        }else if (audioEncoder instanceof OpusAudioEncoder) {
            codecString = "OpusCodec";

        } else {
            codecString = "";
        }
        return codecString;
    }

    /**
     * A null or empty array gives a fixed message. Otherwise each device adds one newline-ended
     * line with its id, type, name, direction and address.
     */
    public static String getDevicesInfoString(AudioDeviceInfo[] audioDevices) {
        if (audioDevices == null || audioDevices.length == 0) {
            return "No audio devices found.";
        }

        StringBuilder builder = new StringBuilder("Audio Devices Info:\n");

        for (AudioDeviceInfo device : audioDevices) {
            builder.append(String.format("Id: %s, Type: %s, Name: %s, Is Source: %s, Address: %s\n",
                    device.getId(),
                    device.getType(),
                    device.getProductName(),
                    device.isSource(),
                    device.getAddress()));
        }

        return builder.toString();
    }
}
