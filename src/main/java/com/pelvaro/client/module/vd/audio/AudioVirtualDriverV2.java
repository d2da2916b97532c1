/*
 * Runs the client end of an audio virtual channel. It reads host-to-client command headers from
 * vStream and parses each command body. Ids 0, 1, 2 and 9 are handled at once on the reading
 * thread; the other commands are queued and run by their executor on an H2C worker thread.
 * Playback data goes to a decoder on a decode thread and capture data is read from an encoder on
 * an encode thread, while replies and flow-control acknowledgements are mostly posted to a C2H
 * thread that writes through bufferConsumer and flushAction. A command with id 0 must come first:
 * it switches the reader, records the cam version and announces the device table that later
 * commands look up. Shutdown sets mCloseInProgress, releases the codecs, stops the threads and
 * swaps the writers for no-ops before vStream is dropped.
 */
package com.pelvaro.client.module.vd.audio;

import app.analytics.AnalyticsTracker;
import app.analytics2.CasEventUtil;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.SparseArray;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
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
import com.pelvaro.client.module.vd.audio.commands.AudioHost2ClientCommand;
import com.pelvaro.client.module.vd.audio.commands.AudioHost2ClientCommandExecutor;
import com.pelvaro.client.module.vd.audio.commands.AudioHost2ClientCommandHandler;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SessionStatus;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.NetProtocol;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import audio.AudioVolumeControl;

import java.net.ProtocolException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import kotlin.Pair;

/**
 * A VirtualDriver for AudioVirtual Channel of ICA Virtual Driver framework.
 */
public class AudioVirtualDriverV2 extends VirtualDriver {
    private static final String TAG = "AudioVirtualDriverV2";
    private static final String FEATURE_NAME = "Audio";

    /**
     * Cam version from the latest init command, kept static so the device callback can build the
     * device table with it; it starts at 4 and is overwritten by handleInitRequest.
     */
    static int sCamVersion = 4;
    private static final int CAM_AUDIO_CAPABILITIES = 1;
    private static final int CAM_FLOW_CONTROL_VERSION = 1;
    /**
     * Capability bit that addInitResponseData ORs into its bits when
     * ClientUtil.isEdtLossyEnabled() is true.
     */
    private static final int VDCAM_CAP_EDT_UNRELIABLE = 0x40;
    /**
     * Fixed parameters handed to the VirtualDriver constructor.
     */
    private static final VirtualDriverParameters AU_MODULE_PARAMETERS = new VirtualDriverParameters("Audio",
                                                                                                    1,
                                                                                                    4,
                                                                                                    "CTXCAM ", 4096,
                                                                                                    0,
                                                                                                    0);

    /**
     * Static, so the encoder and decoder names are set as analytics properties only the first time
     * a codec with a non-empty name opens in the process, even across driver instances.
     */
    private static boolean isEncCodecEventSent = false;
    private static boolean isDeCodecEventSent = false;

    ReceiverViewActivity receiverActivity;
    /**
     * Cam version from this driver's own init command; it stays -1 until handleInitRequest runs.
     */
    int camVersion = -1;
    /**
     * Set from the profile in initialize; it decides whether encoders are created and whether
     * capability bit 1 is advertised.
     */
    private boolean mRecordingEnabled = false;
    /**
     * Reused capture buffer whose 2047 bytes match the size written first by addInitResponseData;
     * each encoder read replaces it with the array the encoder returns.
     */
    private byte[] mEncodedBuff = new byte[2047];

    /**
     * Hands parsed commands from the reading thread to the H2C worker; it is volatile because
     * driverShutdown sets it to null while posted tasks may still read it.
     */
    private volatile ConcurrentLinkedQueue<AudioHost2ClientCommand> mH2cCommandsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Starts as initH2cReader and is replaced by handleCommand once a command with id 0 has
     * arrived.
     */
    private Function<AudioCommandHeader, Boolean> mH2cReader = AudioVirtualDriverV2.this::initH2cReader;

    /**
     * Reads the next command header from the stream and hands it to the current reader.
     *
     * @throws ProtocolException if the command is not known
     */
    @Override
    protected final void processCommand() throws Exception {
        // Only the header is read here; the chosen handler reads the rest of the command body from
        // the same vStream.
        AudioCommandHeader header = AudioCommandHeader.createFromStream(vStream);
        // Only handleCommand returns false, for an id with no handler; initH2cReader always
        // returns true, so nothing is rejected before init.
        if (!mH2cReader.apply(header)) {
            throw new ProtocolException("Audio unknown command: " + ClientUtil.toHexByte(header.getCommandId()));
        }
    }

    /**
     * Dispatches a command to the corresponding command executor.
     *
     * @param driver  AudioVirtualDriverV2
     * @param command Command
     */
    static void dispatchCommand(AudioVirtualDriverV2 driver, AudioHost2ClientCommand command) {
        // Static entry used by UnreliableCommandsProcessingThread, which has no other way to reach
        // the private overload.
        driver.processCommand(command);
    }

    /**
     * Runs the executor registered for an H2C command.
     *
     * @param command Audio Host2Client Command
     */
    private void processCommand(AudioHost2ClientCommand command) {
        // Work is dropped while a close is running; closeDevice and driverShutdown both set this
        // flag.
        if (mCloseInProgress.get()) {
            return;
        }
        byte commandHeader = command.getVdCommandHeader().getCommandId();
        // Ids that have no executor are ignored here; ids 0, 1, 2 and 9 never reach this point
        // because their handlers run inline.
        if (commandExecutors.containsKey(commandHeader)) {
            ((AudioHost2ClientCommandExecutor) commandExecutors.get(commandHeader)).run(command);
        }
    }

    /**
     * The maps are filled before the unreliable thread starts, because that thread dispatches
     * write requests through the executor map.
     */
    public AudioVirtualDriverV2() {
        super(AU_MODULE_PARAMETERS);
        initCommandHandlerMap();
        initCommandExecutorMap();
        initUnreliableThread();
    }

    /**
     * Sends an add-device request for the given device.
     *
     * @param vdahandle The handle of the audio device.
     * @param info      Audio Info model of the audio device.
     */
    private void SendAddDevice(int vdahandle, AudioInfo info) {
        // The add-device packet is built from the device handle and AudioInfo, then written and
        // flushed on the C2H thread.
        byte[] addDevicePacket = AudioUtils.getAddDeviceRequest(vdahandle, info);
        postToC2hThreadWithFlush(new AudioDriverBuffer(addDevicePacket));
    }

    private void addDefaultDevices() {
        // Sends one add-device packet per entry in audioDevices; an empty table sends nothing.
        LogFacade.logVerbose(TAG, String.format("Sending add default devices, device count: %s.", audioDevices.keySet().size()));
        if (!audioDevices.keySet().isEmpty()) {
            for (Map.Entry pair : (Set<Map.Entry>) audioDevices.entrySet()) {
                SendAddDevice((Integer) pair.getKey(), (AudioInfo) pair.getValue());
            }
        }
    }

    /**
     * Closes the decoder, then the encoder; each release sets its field to null, so repeat calls
     * do nothing.
     */
    private void closeDriver() {
        releaseDecoder();
        releaseEncoder();
    }

    /**
     * Active reader after init: the registered handler parses the body from vStream and passes the
     * request to its consumer, and true tells processCommand the id was known.
     */
    private boolean handleCommand(AudioCommandHeader commandHeader) {
        byte commandId = commandHeader.getCommandId();
        if (commandHandlers.containsKey(commandId)) {
            ((AudioHost2ClientCommandHandler) commandHandlers.get(commandId)).run(commandHeader, vStream);
            return true;
        }

        return false;
    }

    /**
     * Uses the same ids as the queued handlers; 7 and 8 share handleRecordPacketRequest, which
     * reads the start or stop state from the request.
     */
    private void initCommandExecutorMap() {
        commandExecutors.put((byte) 3, new AudioHost2ClientCommandExecutor<>(this::processWriteCmd));
        commandExecutors.put((byte) 4, new AudioHost2ClientCommandExecutor<>(this::processResetAckCmd));
        commandExecutors.put((byte) 5, new AudioHost2ClientCommandExecutor<>(this::processRequestCapInfoCmd));
        commandExecutors.put((byte) 6, new AudioHost2ClientCommandExecutor<>(this::handleReadRequest));
        commandExecutors.put((byte) 7, new AudioHost2ClientCommandExecutor<>(this::handleRecordPacketRequest));
        commandExecutors.put((byte) 8, new AudioHost2ClientCommandExecutor<>(this::handleRecordPacketRequest));
        commandExecutors.put((byte) 10, new AudioHost2ClientCommandExecutor<>(this::handleSetControlRequest));
    }

    /**
     * Ids 0, 1 and 2 are parsed and handled at once; 3 to 8 are parsed and queued; 9 has no body
     * parser and is only acknowledged; 10 depends on the volume feature.
     */
    private void initCommandHandlerMap() {
        // Once init has been handled, a later id 0 goes to resetAndInit, which clears pending
        // queued commands before running init again.
        commandHandlers.put((byte) 0, new AudioHost2ClientCommandHandler<>(AudioUtils::createInitRequest, this::resetAndInit));
        commandHandlers.put((byte) 1, new AudioHost2ClientCommandHandler<>(AudioUtils::createOpenRequest, this::handleOpenRequest));
        commandHandlers.put((byte) 2, new AudioHost2ClientCommandHandler<>(AudioUtils::createCloseRequest, this::processCloseCmd));
        commandHandlers.put((byte) 3, new AudioHost2ClientCommandHandler<>(AudioUtils::createWriteRequest, this::enqueueH2cCommand));
        commandHandlers.put((byte) 4, new AudioHost2ClientCommandHandler<>(AudioUtils::createResetAckRequest, this::enqueueH2cCommand));
        commandHandlers.put((byte) 5, new AudioHost2ClientCommandHandler<>(AudioUtils::createCapInfoRequest, this::enqueueH2cCommand));
        commandHandlers.put((byte) 6, new AudioHost2ClientCommandHandler<>(AudioUtils::createReadRequest, this::enqueueH2cCommand));
        commandHandlers.put((byte) 7, new AudioHost2ClientCommandHandler<>(AudioUtils::createStartRecordPacketRequest, this::enqueueH2cCommand));
        commandHandlers.put((byte) 8, new AudioHost2ClientCommandHandler<>(AudioUtils::createStopRecordPacketRequest, this::enqueueH2cCommand));
        // The parser returns null; acknowledgeCommand ignores its argument and only sends one
        // command ack.
        commandHandlers.put((byte) 9, new AudioHost2ClientCommandHandler<>((header, inputStream) -> null, this::acknowledgeCommand));
        // The feature is checked once here, so toggling it later does not change how id 10 is
        // handled for this driver.
        commandHandlers.put((byte) 10, AudioVolumeControl.getFeature().isEnabled() ?
                new AudioHost2ClientCommandHandler<>(AudioUtils::createSetControlRequest, this::enqueueH2cCommand)
                : new AudioHost2ClientCommandHandler<>((header, inputStream) -> null, this::acknowledgeCommand));
    }

    private boolean initH2cReader(AudioCommandHeader h2cCommandHeader) {
        // Headers with any other id arriving before init are accepted without running a handler.
        if (h2cCommandHeader.getCommandId() == 0) {
            // The reader switches before the init handler runs, so every following header goes
            // through handleCommand.
            this.mH2cReader = this::handleCommand;
            new AudioHost2ClientCommandHandler<>(AudioUtils::createInitRequest, this::handleInitRequest).run(h2cCommandHeader, vStream);
            // The volume listener is registered only here, on the first init; a later id 0 through
            // resetAndInit does not register it again.
            if (AudioVolumeControl.getFeature().isEnabled()) {
                LogFacade.logVerbose(TAG, "Register audio volume change listener");
                AudioVolumeUtil.registerVolumeChangeCallback(this.mContext, this::onPlaybackVolumeChanged);
            }
        }
        return true;
    }

    private void initUnreliableThread() {
        // The consumer thread is started only when lossy transport is enabled; otherwise write
        // data arrives only as command id 3.
        if (ClientUtil.isEdtLossyEnabled()) {
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format(Locale.US, "Initializing unreliable thread with a queue capacity of %d for handling audio commands.", VirtualStream.getUnreliableDataQueueCapacity()));
            UnreliableCommandsProcessingThread.getInstance(this).start();
        }
    }

    /**
     * Processes request of closing VDA device.
     *
     * @param req Close Request Command
     */
    private void processCloseCmd(AudioCmdCloseRequest req) {
        // closeDevice sends the command ack itself, even when the close fails.
        closeDevice(req.getDeviceId());
    }

    /**
     * Processes request of capability info.
     *
     * @param req Request Capability Info Command
     */
    private void processRequestCapInfoCmd(AudioCmdCapInfoRequest req) {
        int deviceID = req.getDeviceId();
        // An unknown device id gives no capability reply, but the command and data acks below are
        // still sent.
        AudioInfo device = (AudioInfo) audioDevices.get(deviceID);
        if (device != null) {
            byte[] capInfoRes = AudioUtils.getRequestCapInfo(req, device, audioDecoders, audioEncoders);
            postToC2hThreadWithFlush(new AudioDriverBuffer(capInfoRes));
        }

        // Sent on every call, whether or not a capability reply was posted.
        sendFlowControlAcks(AudioPackage.ResourceAck.getCommandOneBytes(), AudioPackage.ResourceAck.getDataOneBytes());
    }

    /**
     * Processes request of reset ack.
     *
     * @param req ResetAck Command
     */
    private void processResetAckCmd(AudioCmdResetAckRequest req) {
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
    }

    /**
     * Processes request of writing an encoded audio stream into the decoder-driver.
     *
     * @param req Write Command
     */
    private void processWriteCmd(AudioCmdWriteRequest req) {
        // Checked before the focus request and the post, so writes that arrive during a close
        // cause neither.
        if (mCloseInProgress.get()) {
            return;
        }
        // Request audio focus again before the first data packet after a session resume
        if (AudioUtils.isSessionResumed) {
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Session resumed. Requesting audio focus to ensure proper handling of audio playback when data is received.");
            mHaveAudioFocus = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            // The static flag is cleared after one request, so only the first write after a resume
            // asks for focus again.
            AudioUtils.isSessionResumed = false;
        }
        // The flag is checked again inside the task because a close may start between posting and
        // running; audioDecoder is read when the task runs, not when it is posted.
        threadManager.postToDecodeThread(() -> {
            try {
                if (mCloseInProgress.get()) {
                    return;
                }
                writeCmdBuffer(req, audioDecoder);
            } catch (Exception e) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "An exception occurred while processing the write command: " + LogFacade.describeThrowable(e));
            }
        });
        // The acks are posted right after the decode task, without waiting for decoding to finish.
        sendFlowControlAcks(AudioPackage.ResourceAck.getCommandOneBytes(), AudioPackage.DeviceData.getOutputOneAckBytes());
    }

    /**
     * Sends device data acknowledgement.
     *
     * @param ackBuffer Acknowledgement buffer
     */
    private void sendDeviceDataAck(byte[] ackBuffer) {
        // Writes straight through bufferConsumer on the calling thread, with no C2H post and no
        // flush.
        bufferConsumer.accept(new AudioDriverBuffer(ackBuffer));
    }

    /**
     * Sends device map data acknowledgement.
     *
     * @param devices Dictionary of audio devices
     */
    private void sendDeviceMapDataAck(ConcurrentHashMap<Integer, AudioInfo> devices) {
        LogFacade.logVerbose(TAG, "Sending device Map data ack.");
        // For each device key, the ack bytes are looked up in a dictionary keyed by device id.
        if (!devices.keySet().isEmpty()) {
            for (Map.Entry<Integer, AudioInfo> pair : devices.entrySet()) {
                sendDeviceDataAck((byte[]) AudioPackage.DeviceData.getBufferCountBytesDict().get(pair.getKey()));
            }
        }
    }

    /**
     * Sends acknowledgement of open packet.
     *
     * @param deviceId Virtual channel handle
     * @param success  Whether the open command is success
     */
    private void sendOpenPacketResponse(int deviceId, boolean success) {
        // The open reply is written and flushed, then a single command ack is posted after it.
        byte[] output = AudioUtils.prepareOpenPacket(deviceId, success);
        postToC2hThreadWithFlush(new AudioDriverBuffer(output));
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
    }

    /**
     * Sends read packet to server.
     *
     * @param deviceId       Virtual channel handle
     * @param requestedBytes Requested byte count in packet
     * @param repeatCount    Packet repeat count
     */
    private void sendReadResponse(int deviceId, int requestedBytes, int repeatCount) {
        if (mCloseInProgress.get()) {
            return;
        }

        // Caps the packet count; a request for 10 yields 6 encode tasks and 6 ack pairs, and a
        // count of 0 or less sends nothing.
        if (repeatCount > 6) { // At most 6 read packets per request
            repeatCount = 6;
        }

        for (int packet = 0; packet < repeatCount; packet++) {
            // Each task checks the close flag again; if the device is missing or no encoder is
            // set, byteCount stays 0 and a packet with zero bytes is still sent.
            threadManager.postToEncodeThread(() -> {
                if (mCloseInProgress.get()) {
                    return;
                }
                int byteCount = 0;
                if (!audioDevices.isEmpty() && audioDevices.containsKey(deviceId) && audioEncoder != null) {
                    // The encoder returns a pair of byte count and buffer; the buffer is kept for
                    // the next read.
                    Pair encodedData = audioEncoder.read(mEncodedBuff, 0, requestedBytes);
                    byteCount = (Integer) encodedData.getFirst();
                    mEncodedBuff = (byte[]) encodedData.getSecond();
                }
                byte[] output = AudioUtils.prepareReadPacket(byteCount, deviceId, mEncodedBuff);
                // The reliability type is taken from the encoder for each packet, which matters
                // only on the lossy write path of bufferConsumer.
                postToC2hThreadWithFlush(new AudioDriverBuffer(output, AudioUtils.determineReliabilityType(audioEncoder)));
            });
            // One ack pair is posted per loop pass, straight away and independent of whether the
            // encode task has run.
            sendFlowControlAcks(AudioPackage.ResourceAck.getCommandReadResponseBytes(), AudioPackage.DeviceData.getInputBufferCountBytes());
        }
    }

    private void setServerPlaybackVolume(float percent) {
        // Device 1 gets the volume first, then a mute update follows from the value: 0 sends mute
        // true, and 0.35 sends the volume and mute false.
        sendVolumeUpdate(1, percent);
        if (percent == 0) {
            LogFacade.logVerbose(TAG, "Mute playback device since the volume is 0");
            sendMuteUpdate(true);
        } else {
            LogFacade.logVerbose(TAG, "Unmute playback device since the volume is greater than 0");
            sendMuteUpdate(false);
        }
    }

    /**
     * Creates the microphone permission helper.
     */
    MicrophonePermissionHelper createMicrophoneHelper() {
        // The helper's callback always passes storePermissionResult false, so a result coming from
        // the helper is not stored back through it.
        return new MicrophonePermissionHelper(receiverActivity, getSessionInfo(), permissionGranted -> proceedWithAudioVDConfiguration(permissionGranted, false));
    }

    /**
     * Applies whether the host supports audio volume control,
     * and if so sends initial volume/mute state to the server.
     *
     * @param isVolumeControlSupported true if the host reported volume control support
     */
    void applyVolumeControlSupport(boolean isVolumeControlSupported) {
        // The state is stored even when false, which makes onPlaybackVolumeChanged stop forwarding
        // local volume changes.
        AudioVolumeUtil.setVolumeControlState(isVolumeControlSupported);

        if (!isVolumeControlSupported) {
            return;
        }

        LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Volume control is supported by the server");

        // Initialize the server playback volume
        float playbackVolume = AudioVolumeUtil.getVolumePercentage(audioManager);
        LogFacade.logVerbose(TAG, "Initialize server playback volume to " + playbackVolume);
        // Syncs the server to the device's current playback level before any local change is
        // reported.
        setServerPlaybackVolume(playbackVolume);

        // Initialize server recording volume to 50%
        LogFacade.logVerbose(TAG, "Initialize server recording volume to 0.5");
        // Device 2 gets a fixed recording volume rather than one read from the device.
        sendVolumeUpdate(2, 0.5f);
        LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Initialization command executed: Devices initialized successfully. VDA CAM Version: " + camVersion + ", Command Buffer Count: 64.");
    }

    /**
     * Processes request of initialize.
     *
     * @param req Initialization Command
     */
    void handleInitRequest(AudioCmdInitRequest req) {
        // Both the static copy used by the device callback and this driver's own field are
        // updated.
        sCamVersion = camVersion = req.getCamVersion();
        AnalyticsTracker.getInstance().setProperty("AudioCamVersion", String.valueOf(sCamVersion));
        // With a cam version below 4, no devices are announced, no map acks are sent and the
        // volume is not synced; only the final acks go out.
        if (camVersion >= 4) {
            try {
                addDefaultDevices();
                // The calling thread pauses 100 ms after posting the add-device packets; if
                // interrupted, the map acks and volume sync are skipped but execution falls
                // through to the final acks.
                Thread.sleep(100);
                sendDeviceMapDataAck(audioDevices);

                applyVolumeControlSupport(req.isVolumeControlSupported());
            } catch (InterruptedException e) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "Interrupted while processing the initialization command. Resetting thread state and rethrowing the interruption.");
                // Restore interrupt flag
                Thread.currentThread().interrupt();
            }
        }

        AudioTapInfo.getInstance().setCamVersion(sCamVersion);
        // Buffer-count acks that always close out init, whatever the cam version.
        sendFlowControlAcks(AudioPackage.ResourceAck.getCommandBufferCountBytes(), AudioPackage.ResourceAck.getDataBufferCountBytes());
        LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Initialization command executed: Devices initialized successfully. VDA CAM Version: " + camVersion + ", Command Buffer Count: 64.");
    }

    /**
     * Processes request to open an audio device.
     *
     * @param req Open Command
     */
    void handleOpenRequest(AudioCmdOpenRequest req) {
        int deviceId = req.getDeviceId();

        // Focus is requested only when not already held; mAudioFocusListener clears the flag on
        // any change other than a gain.
        if (!mHaveAudioFocus) {
            mHaveAudioFocus = audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format("Audio focus status: %s. Device ID: %s. Ensuring proper audio playback and recording functionality.", mHaveAudioFocus, deviceId));
        // Device id 0 is mapped to table entry 1; other ids are used as given.
        int defaultDeviceId = deviceId == 0 ? 1 : deviceId;
        AudioInfo audioInfo = (AudioInfo) audioDevices.get(defaultDeviceId);
        // The codec format is stored on the device so that openOutputDevice and, later,
        // proceedWithAudioVDConfiguration open the matching codec.
        audioInfo.setCodecInfo(req.getFormat(), req.getSubFormat());

        // Input devices finish opening later on the UI thread; output devices open at once.
        if (audioInfo.isInputDevice()) {
            openInputDevice(audioInfo);
        } else {
            openOutputDevice(audioInfo);
        }
    }

    /**
     * @param req Read Command
     */
    void handleReadRequest(AudioCmdReadRequest req) {
        int deviceId = req.getDeviceId();
        int requestedBytes = req.getRequestedBytes();
        int repeatCount = req.getRequestedPackets();
        // Logs the request size and count before the read tasks are posted.
        AudioUtils.trackInputDataCall(requestedBytes, repeatCount, req.getClass().getSimpleName(), deviceId);
        sendReadResponse(deviceId, requestedBytes, repeatCount);
    }

    /**
     * @param req StartRecordPacket / StopRecordPacket Command
     */
    void handleRecordPacketRequest(AudioCmdRecordPacketRequest req) {
        // true starts capture on the active encoder and false stops it; a single command ack
        // follows either way.
        if (req.getRecordingState()) {
            audioEncoder.startRecording();
        } else {
            audioEncoder.stopRecording();
        }
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
    }

    /**
     * @param req SetControl Command
     */
    void handleSetControlRequest(AudioCmdSetControlRequest req) {
        // The command is acked before any volume work, so the ack does not wait on the audio
        // manager.
        acknowledgeCommand(req);

        int virtualDeviceId = req.getDeviceId();
        int controlType = req.getControlId();
        int controlValue = req.getControlValue();

        LogFacade.logVerbose(TAG,
                "Processing volume set control command " + controlType
                        + " with value " + controlValue
                        + " for virtual device " + virtualDeviceId);

        // Control 0 on device 1 sets playback volume and control 3 applies mute; other controls
        // and devices are only acked.
        if (controlType == 0) {
            if (virtualDeviceId == 1) {
                // The control value carries the raw bits of a float, e.g. 0x3F000000 decodes to
                // 0.5.
                setPlaybackVolume(Float.intBitsToFloat(controlValue));
            }
        } else if (controlType == 3) {
            applyMuteControl(controlValue);
        }
    }

    void resetAndInit(AudioCmdInitRequest req) {
        // Removing the queue from itself empties it; H2C tasks already posted for those commands
        // then poll null and do nothing.
        mH2cCommandsQueue.removeAll(mH2cCommandsQueue);
        handleInitRequest(req);
    }

    /**
     * The ack is written without calling flushAction.
     */
    final void sendFlowControlAck(byte[] ackBytes) {
        threadManager.postToC2hThread(() -> bufferConsumer.accept(new AudioDriverBuffer(ackBytes)));
    }

    /**
     * Both acks are written in one C2H task, so nothing is written between them.
     */
    final void sendFlowControlAcks(byte[] commandAckBytes, byte[] dataAckBytes) {
        threadManager.postToC2hThread(() -> {
            bufferConsumer.accept(new AudioDriverBuffer(commandAckBytes));
            bufferConsumer.accept(new AudioDriverBuffer(dataAckBytes));
        });
    }

    void acknowledgeCommand(AudioHost2ClientCommand command) {
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
    }

    void sendMuteUpdate(boolean isMuted) {
        // Sent for device 1, the playback device in this driver's volume calls.
        byte[] output = AudioUtils.getControlUpdateMutePacket(1, isMuted);
        postToC2hThreadWithFlush(new AudioDriverBuffer(output));
    }

    void applyMuteControl(int controlValue) {
        // Only positive values act: the stream is set to 0 and the last server volume is recorded
        // as 0; a value of 0 does not unmute.
        if (controlValue > 0) {
            LogFacade.logVerbose(TAG, "Set playback volume to muted");
            AudioVolumeUtil.setLastH2cPlaybackVolume(0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    void setPlaybackVolume(float rawFloatValue) {
        // The percentage is converted to a stream index and recorded as the last server volume
        // before the stream is changed.
        int playbackVolume = AudioVolumeUtil.convertPercentageToVolume(audioManager, rawFloatValue);
        AudioVolumeUtil.setLastH2cPlaybackVolume(playbackVolume);
        LogFacade.logVerbose(TAG, "Set playback volume to " + playbackVolume + " from volume percentage " + rawFloatValue);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, playbackVolume, 0);
    }

    void sendVolumeUpdate(int deviceId, float playbackVolumePercentage) {
        byte[] output = AudioUtils.getControlUpdateVolumePacket(deviceId, playbackVolumePercentage);
        postToC2hThreadWithFlush(new AudioDriverBuffer(output));
    }


    /**
     * Callback invoked when the volume of audio playback stream is changed.
     * Send the new volume to the server.
     */
    void onPlaybackVolumeChanged() {
        // Nothing is sent until applyVolumeControlSupport has stored true.
        if (!AudioVolumeUtil.isVolumeControlEnabled()) {
            LogFacade.logVerbose(TAG, "Playback volume changed, but volume control is not enabled.");
            return;
        }

        if (AudioVolumeUtil.isCurrentVolumeFromServer(audioManager)) {
            // The current volume was set by the server, so it is not sent back.
            return;
        }

        // Local changes are sent as a percentage through the same path as the initial sync, so a
        // drop to 0 also sends mute.
        float playbackVolume = AudioVolumeUtil.getVolumePercentage(audioManager);
        LogFacade.logVerbose(TAG, "Changing server playback volume to " + playbackVolume);
        setServerPlaybackVolume(playbackVolume);
    }

    /**
     * Opens the encoder registered for the given format and makes it the active encoder.
     *
     * @return Open is successful or not.
     */
    boolean openEncoder(int deviceFormat, int deviceSubFormat) {
        // The encoder is looked up by format; a missing one returns false and leaves the active
        // encoder as it was.
        AudioEncoder audioEncoder = (AudioEncoder) audioEncoders.get(deviceFormat);
        boolean succeeded = false;
        if (audioEncoder != null) {
            String encoderName = AudioUtils.getEncoderName(audioEncoder);
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format("Opening encoder: %s. Initializing audio encoding process.", encoderName));
            if (!isEncCodecEventSent && !encoderName.isEmpty()) {
                AnalyticsTracker.getInstance().setProperty("AudioEncoder", encoderName);
                isEncCodecEventSent = true;
            }
            succeeded = audioEncoder.open(deviceFormat, deviceSubFormat);
            // The active encoder is replaced even when open returns false.
            this.audioEncoder = audioEncoder; // Assign audioEncoder to instance member
            // Usage is reported with the name of device 2, the device
            // proceedWithAudioVDConfiguration opens.
            CasEventUtil.sendHdxAudioUsage(((AudioInfo) audioDevices.get(2)).getDeviceName(),
                    encoderName, "Capture");
        }
        return succeeded;
    }

    /**
     * @param audioInfo When device is open for input, then check for the ACCESS value and perform encoding.
     */
    void openInputDevice(AudioInfo audioInfo) {
        LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Opening input device. Preparing for audio capture and ensuring proper configuration.");
        // The device is marked open at once, but the open reply waits for the permission result
        // from the helper.
        AudioTapInfo.getInstance().setAudioUsed(true);
        AudioTapInfo.getInstance().setCaptureDevices(new TapAudioDevice[]{new TapAudioDevice(audioInfo.getDeviceName())});
        AudioUtils.beginInputLog();
        audioInfo.setOpen(true);
        // The helper is built and run on the UI thread; its callback leads to
        // proceedWithAudioVDConfiguration, which sends the reply.
        threadManager.postToUIThread(() -> {
            // Configure the VD according to the microphone access setting
            microphoneHelper = createMicrophoneHelper();
            microphoneHelper.configureVDWithAccessValue();
        });
    }

    /**
     * @param audioInfo When device is opened for output, then perform decoding for open call and respond back using FlowAck
     */
    void openOutputDevice(AudioInfo audioInfo) {
        LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format("Opening output device. Format: %s, SubFormat: %s. Preparing for audio playback and ensuring proper configuration.", audioInfo.getCodecFormat(), audioInfo.getCodecSubFormat()));
        AudioTapInfo.getInstance().setAudioUsed(true);
        AudioTapInfo.getInstance().setRenderDevices(new TapAudioDevice[]{new TapAudioDevice(audioInfo.getDeviceName())});
        AudioUtils.beginOutputLog();
        audioInfo.setOpen(true);
        // A single command ack is sent whatever openDecoder returns; no open reply packet is sent
        // for output devices.
        openDecoder(audioInfo.getCodecFormat(), audioInfo.getCodecSubFormat());
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
        CasEventUtil.sendHdxAudioUsage(audioInfo.getDeviceName(),
                AudioUtils.getDecoderName(audioDecoder), "Render");
    }

    /**
     * Adds a command to the queue and processes it asynchronously.
     *
     * @param command The command to enqueue and process.
     */
    void enqueueH2cCommand(AudioHost2ClientCommand command) {
        // The queue is null after driverShutdown, so new commands are dropped.
        if (mH2cCommandsQueue == null) return;

        mH2cCommandsQueue.add(command);
        // Each add posts one task that polls one command; the queue is FIFO, so every command is
        // run once and in arrival order, though not always by the task posted with it.
        threadManager.postToH2cThread(() -> {
            try {
                // A NullPointerException from a queue nulled at shutdown is swallowed below.
                AudioHost2ClientCommand h2cCommand = mH2cCommandsQueue.poll();
                if (h2cCommand != null) {
                    processCommand(h2cCommand);
                }
            } catch (NullPointerException e) {
                // ignored
            } catch (Exception e) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "An error occurred while processing the command asynchronously: " + LogFacade.describeThrowable(e));
            }
        });
    }

    /**
     * Writes the init response data: the buffer size, a version byte and the capability bits.
     *
     * @param out The PatchableOutputStream to write the output to.
     */
    @Override
    public void addInitResponseData(PatchableOutputStream out) {
        try {
            // Advertises 2047 bytes, the size of mEncodedBuff.
            LittleEndianUtils.writeInt16(out, 2047);
            out.write(1);
            // Example: recording on, lossy on and volume control on give 1 | 0x40 | 0x20 = 0x61.
            int bits = 0;
            if (mRecordingEnabled) {
                bits |= 1;
            }
            if (ClientUtil.isEdtLossyEnabled()) {
                bits |= VDCAM_CAP_EDT_UNRELIABLE;
            }
            if (AudioVolumeControl.getFeature().isEnabled()) {
                LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Audio volume control feature is enabled on the client side.");
                bits |= 0x20; // volume control capability
            }
            LittleEndianUtils.writeInt32(out, bits);
        } catch (Throwable e) {
            // Rethrows the original throwable, checked or not, without declaring it.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected final void driverShutdown() {
        // Set first so queued and posted work that checks the flag stops while resources are
        // released.
        mCloseInProgress.set(true);
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        AudioVolumeUtil.setVolumeControlState(false);
        // The focus flag is cleared only when abandoning focus is granted.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(mAudioFocusListener)) {
            mHaveAudioFocus = false;
        }
        closeDriver();
        // Codecs are closed before the worker threads quit, then the unreliable consumer is
        // stopped and dropped.
        threadManager.quitThreads();
        UnreliableCommandsProcessingThread.resetInstance();
        // The writers are swapped under the C2H lock before vStream is set to null, so any later
        // write or flush does nothing instead of touching the stream.
        synchronized (threadManager.getC2hLock()) {
            bufferConsumer = buffer -> {
                // No-op consumer after shutdown
            };
            flushAction = () -> {
                // No-op flush after shutdown
            };
        }
        // Makes enqueueH2cCommand return early from now on.
        mH2cCommandsQueue = null;

        // Clear any remaining unreliable data packets to prevent memory leaks
        int queueSize = VirtualStream.getUnreliableDataQueueSize();
        VirtualStream.clearUnreliableDataQueue();
        if (queueSize > 0) {
            LogFacade.logInfoFeature(TAG, FEATURE_NAME,
                    "Cleared " + queueSize + " packets from the unreliable data queue during driver shutdown to prevent memory leaks.");
        }

        vStream = null;
        LogFacade.logInfoFeature(TAG, FEATURE_NAME, "AudioVirtualDriverV2 shutdown: Releasing resources, unregistering audio callbacks, abandoning audio focus, and finalizing session.");

        // Multimedia analytics are sent only if a device was opened, with the transport reported
        // as the reliable EDT value or TCP.
        if (AudioTapInfo.getInstance().isAudioUsed()) {
            AudioTapInfo.getInstance().setTransport(SessionInfo2.getInstance().getNetProtocol() == NetProtocol.EDT ? "EDT_RELIABLE" : "TCP");
            TapAnalytics.sendEventWithObject(TapEventName.SESSION_MULTIMEDIA_AUDIO, AudioTapInfo.getInstance().getTapPayload());
        }
    }

    @Override
    protected final void driverStart() {
        LogFacade.logInfoFeature(TAG, FEATURE_NAME,
                "AudioVirtualDriverV2 starting: Initializing handlers, setting up audio devices, and preparing for session.");
    }

    public boolean getRecordingEnabled() {
        return mRecordingEnabled;
    }

    /**
     * Initializes things tied to the session profile: the recording state and the available codecs.
     *
     * @param profile Session profile
     * @throws VirtualDriverException
     */
    @Override
    public void initialize(Profile profile) throws VirtualDriverException {
        // Any nonzero value of the audio setting enables recording.
        this.mRecordingEnabled = Profile.ProfileValues.getInt(profile, ICAProfile.audioSettingKey,
                10, 2 /* disabled */) != 0;
        // Decoders are keyed by format id 4, 5 and 6; id 6 is added only when opusEnabled is set
        // and the library loads, otherwise it is just absent.
        audioDecoders = new SparseArray<>();
        audioDecoders.put(4, new VorbisAudioDecoder(mFocusQueryCallback));
        audioDecoders.put(5, new SpeexAudioDecoder(mFocusQueryCallback));
        if (getSessionInfo().getSettings().optBoolean("opusEnabled")) {
            try {
                System.loadLibrary("opus");
                audioDecoders.put(6, new OpusAudioDecoder(mFocusQueryCallback));
            } catch (Exception | UnsatisfiedLinkError e) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "Opus library load failed. Opus decoding support is unavailable, " +
                        "which may affect audio quality or compatibility.");
            }
        }
        // Encoders exist only when recording is enabled, with the same format keys as the
        // decoders; otherwise audioEncoders stays null.
        if (getRecordingEnabled()) {
            audioEncoders = new SparseArray<>();
            audioEncoders.put(4, new VorbisAudioEncoder());
            audioEncoders.put(5, new SpeexAudioEncoderV2());
            if (getSessionInfo().getSettings().optBoolean("opusEnabled")) {
                try {
                    System.loadLibrary("opus");
                    audioEncoders.put(6, new OpusAudioEncoder());
                } catch (Exception | UnsatisfiedLinkError e) {
                    LogFacade.logErrorFeature(TAG, FEATURE_NAME, "Failed to load Opus library. Opus encoding support is unavailable, which may affect audio quality or compatibility.");
                }
            }
        }
    }

    /**
     * Looks up the decoder for a given deviceFormat, makes it the active decoder and calls open on it.
     *
     * @return Open is successful or not.
     */
    public final boolean openDecoder(int deviceFormat, int deviceSubFormat) {
        // The active decoder is replaced even when no decoder matches, which leaves it null.
        audioDecoder = (AudioDecoder) audioDecoders.get(deviceFormat);
        boolean succeeded = false;
        if (audioDecoder != null) {
            String decoderName = AudioUtils.getDecoderName(audioDecoder);
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format("Opening decoder: %s. Initializing audio decoding process.", decoderName));
            if (!isDeCodecEventSent && !decoderName.isEmpty()) {
                AnalyticsTracker.getInstance().setProperty("AudioDecoder", decoderName);
                isDeCodecEventSent = true;
                // The codec name is pushed to SessionStatus only when an instance exists, and only
                // on the first named decoder.
                if (SessionStatus.getInstance() != null) {
                    SessionStatus.getInstance().setAudioCodec(decoderName);
                }
            }
            succeeded = audioDecoder.open(deviceFormat, deviceSubFormat);
        }
        return succeeded;
    }

    /**
     * Proceed with the Audio Driver configuration based on the result of microphone permission access
     */
    public void proceedWithAudioVDConfiguration(int permissionGranted, boolean storePermissionResult) {
        // Stores the permission result only when asked to and when a helper exists.
        if (storePermissionResult && microphoneHelper != null) {
            microphoneHelper.updateCSTAccessBasedOnAndroidPermission(permissionGranted);
        }

        boolean succeeded = false;
        // 1 is the granted value; any other value skips the encoder and sends a failed open reply.
        if (permissionGranted == 1) {
            AudioInfo audioInfo = (AudioInfo) audioDevices.get(2);
            try {
                int deviceFormat = audioInfo.getCodecFormat();
                int deviceSubFormat = audioInfo.getCodecSubFormat();
                LogFacade.logVerbose(TAG, "proceedWithAudioVDConfiguration - try open encoder with format: " + deviceFormat + ", subformat: " + deviceSubFormat);
                succeeded = openEncoder(deviceFormat, deviceSubFormat);
            } catch (Exception e) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "Exception occurred while opening encoder: " + LogFacade.describeThrowable(e));
            }
        } else {
            LogFacade.logVerbose(TAG, "proceedWithAudioVDConfiguration - Audio permission is not granted by user");
        }
        // The reply always names device 2, the only device whose open goes through this path.
        sendOpenPacketResponse(2, succeeded);
    }

    /**
     * sets the receiverAcitivity
     *
     * @param activity
     */
    public void setActivityContext(ReceiverViewActivity activity) {
        this.receiverActivity = activity;
    }

    /**
     * set the context
     *
     * @param context
     */
    public void setContext(Context context) {
        // Must run before commands that use audioManager or mContext; it also registers the device
        // callback on the audio device handler thread.
        AudioManager audioManagerObj = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = audioManagerObj;
        this.mContext = context;
        audioManagerObj.registerAudioDeviceCallback(audioDeviceCallback, threadManager.getAudioDeviceHandler().getInnerHandler());
    }

    /**
     * writes the bytes in a decoder buffer,
     */
    protected void writeCmdBuffer(AudioCmdWriteRequest req, final AudioDecoder currDecoder) {
        // A null decoder means the data is dropped with only a log line.
        LogFacade.logVerbose(TAG, "writeCmdBuffer size:" + req.getdecoderBufferSize() + " currDecoder:" + currDecoder);
        if (currDecoder != null) {
            AudioUtils.trackOutputDataCall(req.getdecoderBufferSize(), req.getClass().getSimpleName(), req.getDeviceId(), currDecoder.getClass().getSimpleName());
            int size = req.getdecoderBufferSize();
            currDecoder.write(req.getdecoderBuff(), 0, size);
        }
    }

    void releaseDecoder() {
        if (audioDecoder != null) {
            // Closed and set to null, so a second release does nothing.
            audioDecoder.close();
            audioDecoder = null;
        }
    }

    void releaseEncoder() {
        if (audioEncoder != null) {
            // Same rule as releaseDecoder: close once, then null.
            audioEncoder.close();
            audioEncoder = null;
        }
    }

    /**
     * This method is responsible for changing the state of the audio driver to indicate that a close operation is in progress.
     * It checks if the specified audio device's record or playback is open and, if so, releases resources and updates device properties.
     * Additionally, it sends the necessary flow control associated to the device closing operation.
     */
    void closeDevice(int deviceId) {
        try {
            // The flag is raised while codecs are released, so decode and encode tasks that start
            // now return at once.
            mCloseInProgress.set(true);
            boolean isTrue, isFalse;
            // isTrue holds the device's open flag and isFalse whether it is an input device.
            isTrue = ((AudioInfo) audioDevices.get(deviceId)).isOpen();
            isFalse = ((AudioInfo) audioDevices.get(deviceId)).isInputDevice();
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, String.format("Closing device with ID=%s. Device open status: %s, Source device: %s. Initiating cleanup and resource release.", deviceId, isTrue, isFalse));
            // Only an open device is touched: input releases the encoder, output the decoder, and
            // the device is then marked closed.
            if (isTrue) {
                if (isFalse) {
                    releaseEncoder();
                } else {
                    releaseDecoder();
                }
                ((AudioInfo) audioDevices.get(deviceId)).setOpen(false);
            }
        } catch (Exception e) {
            LogFacade.logErrorFeature(TAG, FEATURE_NAME, "An exception occurred while closing the device: " + LogFacade.describeThrowable(e));
        } finally {
            // The flag is cleared in finally, so an error during release still lets later work
            // run.
            mCloseInProgress.set(false);
        }
        // Acked even when the device id is unknown or releasing throws.
        sendFlowControlAck(AudioPackage.ResourceAck.getCommandOneBytes());
    }

    private void postToC2hThreadWithFlush(AudioDriverBuffer output) {
        threadManager.postToC2hThread(() -> {
            // Write and flush run in the same C2H task, so the packet is flushed right after it is
            // written.
            bufferConsumer.accept(output);
            flushAction.run();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    MicrophonePermissionHelper microphoneHelper;
    AudioDecoder audioDecoder;
    AudioEncoder audioEncoder;
    AudioManager audioManager;
    /**
     * Reads vStream on each call; on the lossy path the buffer's reliability is passed through
     * with the bytes.
     */
    Consumer bufferConsumer = (Consumer<AudioDriverBuffer>) buffer -> {
        if (ClientUtil.isEdtLossyEnabled()) {
            vStream.writeBytes(buffer.getBytes(), 0, buffer.getBytes().length, buffer.getReliability());
        } else {
            vStream.writeBytes(buffer.getBytes(), 0, buffer.getBytes().length);
        }
    };
    Runnable flushAction = () -> vStream.flush();
    private Context mContext = null;
    AudioThreadManager threadManager = new AudioThreadManager();

    /**
     * Both maps are keyed by the byte command id from the header.
     */
    Map commandHandlers = new ConcurrentHashMap<>();
    Map commandExecutors = new ConcurrentHashMap<>();
    /**
     * Device table keyed by integer device id, filled by the device callback and read by open,
     * close, read and capability commands.
     */
    ConcurrentHashMap audioDevices = new ConcurrentHashMap<>();
    /**
     * Whether this driver currently holds audio focus.
     */
    private boolean mHaveAudioFocus = false;
    /**
     * Given to each decoder so it can ask whether focus is held at the moment.
     */
    private IAudioFocusQueryCallback mFocusQueryCallback = () -> mHaveAudioFocus;
    SparseArray audioDecoders = null;
    SparseArray audioEncoders = null;
    private AtomicBoolean mCloseInProgress = new AtomicBoolean(false);
    /**
     * Any focus change other than a gain clears the flag.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> mHaveAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
    final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Following audio devices connected: " + AudioUtils.getDevicesInfoString(addedDevices));

            // The table is filled only while empty, using the static cam version at that moment;
            // later connections leave it as is.
            if (audioDevices.isEmpty()) {
                AudioUtils.initializeAudioDevices(audioDevices, sCamVersion);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, "Following audio devices removed: " + AudioUtils.getDevicesInfoString(removedDevices));
        }
    };

    /**
     * Consumes lossy write packets from VirtualStream and feeds them to the driver as write
     * commands, on one process-wide thread.
     */
    public static class UnreliableCommandsProcessingThread extends Thread {
        /**
         * Static, so one instance is shared by every driver until resetInstance clears it.
         */
        private static UnreliableCommandsProcessingThread mInstance = null;
        private volatile boolean running = true;
        private final AudioVirtualDriverV2 mAvd;

        /**
         * An existing instance is returned even when it was created for another driver; only a
         * warning is logged.
         */
        public static synchronized UnreliableCommandsProcessingThread getInstance(AudioVirtualDriverV2 driverV2) {
            if (mInstance == null) {
                mInstance = new UnreliableCommandsProcessingThread(driverV2);
            } else {
                LogFacade.logWarningFeature(TAG, FEATURE_NAME, "UnreliableCommandsProcessingThread instance already exists. Ignoring the creation of a new instance for AudioVirtualDriverV2.");
            }
            return mInstance;
        }

        /**
         * Returns null, after logging an error, when no instance has been created.
         */
        public static UnreliableCommandsProcessingThread getInstance() {
            if(mInstance == null) {
                LogFacade.logErrorFeature(TAG, FEATURE_NAME, "UnreliableCommandsProcessingThread is not initialized. Call getInstance(AudioVirtualDriverV2 avd) first.");
            }
            return mInstance;
        }

        private UnreliableCommandsProcessingThread(AudioVirtualDriverV2 avd) {
            mAvd = avd;
        }

        public static synchronized void resetInstance() {
            if (mInstance != null) {
                mInstance.stopProcessing();
                try {
                    // Waits at most one second; the reference is dropped even if the thread is
                    // still running.
                    mInstance.join(1000); // Wait up to 1 second for the thread to finish
                } catch (InterruptedException e) {
                    LogFacade.logWarningFeature(TAG, FEATURE_NAME, "UnreliableCommandsProcessingThread interrupted while stopping. Cleaning up resources.");
                    Thread.currentThread().interrupt();
                }
                mInstance = null;
                LogFacade.logVerbose(TAG, "UnreliableCommandsProcessingThread instance reset and cleaned up");
            }
        }

        @Override
        public void run() {
            // Loops until stopProcessing clears running or an interrupt breaks out.
            while (running) {
                try {
                    byte[] data = VirtualStream.takeUnreliableData();
                    if (data != null) {
                        // Each payload is wrapped as a write request read from offset 0 and
                        // dispatched like command id 3, which processCommand drops while a close
                        // is running.
                        AudioCmdWriteRequest packet = AudioUtils.createWriteRequest(data, 0);
                        dispatchCommand(mAvd, packet);
                    }
                } catch (InterruptedException e) {
                    LogFacade.logVerbose(TAG, "UnreliableCommandsProcessingThread interrupted");
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other errors are logged and the loop moves on to the next packet.
                    LogFacade.logErrorFeature(TAG, FEATURE_NAME, "Error processing unreliable data packet: " + LogFacade.describeThrowable(e));
                }
            }
            LogFacade.logInfoFeature(TAG, FEATURE_NAME, "UnreliableCommandsProcessingThread has stopped running and terminated successfully.");
        }

        public void stopProcessing() {
            // The flag is cleared first, then the interrupt wakes the thread if it is waiting for
            // data.
            running = false;
            interrupt();
        }
    }
}
