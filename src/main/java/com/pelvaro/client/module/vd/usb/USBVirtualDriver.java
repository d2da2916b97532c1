/*
 * Implements the client side of a USB redirection channel: processCommand reads one packet header
 * from the virtual stream and dispatches on its command number, and the chosen handler reads that
 * command's fields from the same stream. Setup happens in order. A capability request is answered
 * with this client's capability list, and a bind commit parses the host's capabilities into
 * diagnosticsItems and creates the monitor client that most later handlers rely on. Accepting a
 * device announce creates the per-device request item whose executor runs URB, select and reset
 * work. The public C2H methods build packets with USBWritePacket and write them back to the host.
 */
package com.pelvaro.client.module.vd.usb;

import android.content.Context;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.usb.USBDevice.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.USBStruct.USBPacketHeader;
import com.pelvaro.client.module.vd.usb.USBStruct.USBVarBuf;
import com.pelvaro.client.module.vd.usb.USBWire.USBWire;
import com.pelvaro.client.module.vd.usb.caps.USBCapability;
import com.pelvaro.client.module.vd.usb.command.USBWritePacket;
import com.pelvaro.client.module.vd.usb.diagnostics.DiagnosticsItems;
import com.pelvaro.client.module.vd.usb.diagnostics.SupportabilityUtils;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUrbRequestRepo;
import com.pelvaro.client.module.vd.usb.impl.transfers.urb.CtxUsbUrbRepoItem;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.client.module.vd.usb.usbvdimpl.UsbVdCommandImpl;
import com.pelvaro.client.module.vd.usb.utils.CtxUsbDeviceUtils;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The inherited vStream is the stream every read here uses. Outgoing packets go to it too, except
 * in processCmdStopDeviceC2H, which writes to the stream it is given.
 */
public class USBVirtualDriver extends VirtualDriver {

    public static final String TAG = "USBVirtualDriver";
    /**
     * Channel parameters shared by both constructors; the numeric values are passed to
     * VirtualDriver unchanged.
     */
    private static final VirtualDriverParameters GUSB_MODULE_PARAMETERS = new VirtualDriverParameters("CTXGUSB", 1, 1, "CTXGUSB",
            65536, 1, 0);
    /**
     * Static, so only the first error caught by processCommand in any instance in the process is
     * logged; nothing shown resets it.
     */
    private static final AtomicBoolean hasLoggedError = new AtomicBoolean(false);
    private Context androidContext;
    /**
     * Null until processBindCommit runs setupUsbMonitorClient. Announce responses and most H2C
     * handlers dereference it, so they depend on a bind commit having been processed first.
     */
    private CtxUsbMonitorClient usbClientMonitor;

    /**
     * Kept from initialize and handed to autoUsbInit during the bind commit.
     */
    private Profile icaProfile;
    /**
     * Written in buildCapabilityList and read by processCmdIsochronousTransferH2C; volatile makes
     * a write from one thread visible to a read on another.
     */
    private volatile boolean isIsochronousTransferSupported = false;

    /**
     * Accumulates what the host announced at bind commit (connect policies, device rules,
     * optimized interface classes). On a supportability request it also gets the local device list
     * and rules that are serialized into the reply.
     */
    private DiagnosticsItems diagnosticsItems = new DiagnosticsItems();
    /**
     * Set in driverStart; decides both whether the diagnostic capabilities are offered and how
     * command 55 is interpreted.
     */
    private boolean isUSBDiagnosticsEnabled = false;

    public USBVirtualDriver() {
        super(GUSB_MODULE_PARAMETERS);
    }

    public USBVirtualDriver(VirtualDriverParameters parameters) {
        super(GUSB_MODULE_PARAMETERS);
    }

    @Override
    protected final void driverShutdown() {
        LogFacade.logInfoFeature(TAG, "USB", "USBVirtualDriver shutdown: Releasing USB resources, stopping device monitoring, and finalizing active transfers.");
    }

    @Override
    protected final void driverStart() {
        LogFacade.logInfoFeature(TAG, "USB", "USBVirtualDriver starting: Initializing USB virtual driver components and preparing for device communication.");

        // Must run before the host's capability request is answered, since buildCapabilityList
        // reads this flag.
        isUSBDiagnosticsEnabled = SupportabilityUtils.isUSBDiagnosticsFeatureEnabled();
    }

    /**
     * Stores the decoded payload of a host capability into diagnosticsItems. Only ids 5, 7 and 8
     * change state; id 6 or an unknown id is only logged.
     */
    private void capCommit(int capId, USBCapability cap) {
        byte[] capBuffer = cap.getData();

        // Early return to skip processing if the buffer is null or empty
        if (capBuffer == null || capBuffer.length == 0) {
            LogFacade.logWarningSimple(TAG, "USB", "capBuffer is null or empty. Skipping rule processing.");
            return;
        }

        switch (capId) {
            case 7: // connect policy for newly attached devices
                DiagnosticsItems.ConnectPolicy defaultUSBConnectPolicy = SupportabilityUtils.resolveCapUsbConnect(capBuffer);
                diagnosticsItems.setConnectNewRule(defaultUSBConnectPolicy);
                break;
            case 8: // connect policy for already attached devices
                DiagnosticsItems.ConnectPolicy existingDevicesConnectPolicy = SupportabilityUtils.resolveCapUsbConnect(capBuffer);
                diagnosticsItems.setConnectExistingRule(existingDevicesConnectPolicy);
                break;
            case 5: // device rules, version 1
                List<DiagnosticsItems.UsbDeviceRuleV1> defaultUSBDeviceRuleV1List = SupportabilityUtils.resolveCapDdcV1Rule(capBuffer);
                diagnosticsItems.setUsbDeviceRuleV1(defaultUSBDeviceRuleV1List);
                break;
            case 6: // device rules, version 2
                LogFacade.logWarningSimple(TAG, "USB", "CAP_DDC_USB_DEVICE_RULE_V2 is not implemented yet.");
                break;
            default:
                LogFacade.logWarningSimple(TAG, "USB", "Unknown capability ID: " + capId);
                break;
        }
    }

    /**
     * Consumes one capability payload from the stream. Every id except 4 has getByteCount bytes,
     * stored byte by byte and then committed. Id 4 instead starts with its own count byte followed
     * by that many interface class bytes, which are appended to the caller's list and also handed
     * to diagnosticsItems.
     */
    private void handleCapability(int capId, USBCapability cap, List<Integer> optimizedVcUsbInterfaceClassList) throws Exception {
        if (capId != 4) {
            for (int i = 0; i < cap.getByteCount(); i++) {
                cap.storeByte(vStream.readByte());
            }
            // capCommit runs only after all bytes are stored, so it sees the complete payload.
            capCommit(capId, cap);
        } else {
            // Example: a count of 2 followed by two bytes adds two classes, consuming three
            // payload bytes in total.
            int count = vStream.readByte();
            // readByteSafely is used because a stream lambda cannot throw the checked
            // EOFException.
            optimizedVcUsbInterfaceClassList.addAll(IntStream.range(0, count)
                    .mapToObj(i -> readByteSafely())
                    .collect(Collectors.toList()));
            // diagnosticsItems receives the same list object that processBindCommit later copies
            // into the monitor client.
            diagnosticsItems.setOptimizedVcUsbInterfaceClassList(optimizedVcUsbInterfaceClassList);
        }
    }

    /**
     * Wraps EOFException in a RuntimeException so it can leave the stream pipeline in
     * handleCapability. The wrapper still propagates out of processBindCommit, and processCommand
     * drops it because it is no longer an EOFException.
     */
    private int readByteSafely() {
        try {
            return vStream.readByte();
        } catch (EOFException e) {
            LogFacade.logErrorFeature(TAG, "USB", "Error reading optimized VC device class: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the capability records in the bind commit payload: each is a 2-byte byte count, a
     * 2-byte id and then that many payload bytes. One USBCapability per record is appended to
     * commitCaps in arrival order. remainingBytes shrinks by 4 plus the byte count per record, so
     * the loop stops once fewer than 4 bytes are left for another record header.
     */
    private void processCapabilities(int packetLen, ArrayList<USBCapability> commitCaps, List<Integer> optimizedVcUsbInterfaceClassList) throws Exception {
        int remainingBytes = packetLen;
        int capIndex = 0;

        while (remainingBytes >= 4) {
            int capByteCount = vStream.readUInt2();
            int capId = vStream.readUInt2();
            int totalCapBytes = capByteCount + 4;
            // Example: with 20 bytes, a record of 4 payload bytes leaves 12, an empty record
            // leaves 8, another 4-byte record leaves 0 and the loop ends.
            remainingBytes -= totalCapBytes;

            // Empty records read no payload and are not committed, but they still appear in the
            // logged list.
            if (capByteCount == 0) {
                // capIndex always equals the list's size here, so this add appends.
                commitCaps.add(capIndex++, new USBCapability(capId, 0));
            } else {
                USBCapability cap = new USBCapability(capId, capByteCount);
                handleCapability(capId, cap, optimizedVcUsbInterfaceClassList);
                commitCaps.add(capIndex++, cap);
            }
        }
    }

    /**
     * Logs all records from the bind commit, empty ones included, on one line.
     */
    private void logCommitCaps(ArrayList<USBCapability> commitCaps) {
        StringBuilder caps = new StringBuilder();
        for (USBCapability cap : commitCaps) {
            caps.append(cap.toString()).append(" ");
        }
        LogFacade.logInfoFeature(TAG, "USB", "USB bind commit with caps=" + caps);
    }

    @Override
    public void initialize(Profile icaProfile) throws ModuleException {
        this.icaProfile = icaProfile;
    }

    public void initializeUsbVd(Context context) {
        // Must be called before a bind commit, since setupUsbMonitorClient uses this context to
        // build the monitor client.
        this.androidContext = context;
    }

    /**
     * Builds the client's capability list: ids 2, 3 and 4 always, plus 9, 5, 6, 7 and 8 when
     * diagnostics are enabled, each created with 0. It also refreshes
     * isIsochronousTransferSupported from whether id 1 is in the list, so the flag follows the
     * last list built.
     */
    ArrayList buildCapabilityList() {
        ArrayList caps = new ArrayList();

        caps.add(new USBCapability(2, 0));
        caps.add(new USBCapability(3, 0));
        caps.add(new USBCapability(4, 0));

        if (isUSBDiagnosticsEnabled) {
            addDiagnosticCapabilities(caps);
        }

        // Capability id 1 announces isochronous transfer support
        isIsochronousTransferSupported = caps.stream().anyMatch(cap -> ((USBCapability) cap).getCapabilityId() == 1);

        return caps;
    }

    void addDiagnosticCapabilities(ArrayList caps) {
        caps.add(new USBCapability(9, 0));
        caps.add(new USBCapability(5, 0));
        caps.add(new USBCapability(6, 0));
        caps.add(new USBCapability(7, 0));
        caps.add(new USBCapability(8, 0));
    }

    /**
     * Answers the host's capability request. The argument is the header's byte count, and payload
     * bytes past the first 7 are drained unread before the reply is written, so the stream is left
     * at the next packet.
     */
    void sendCapabilityList(int deviceId) {
        ArrayList<USBCapability> caps;
        try {
            // Example: a byte count of 10 reads and discards 3 bytes; a count of 7 or less reads
            // none.
            int remaining = deviceId;

            // Read remaining packet data
            while (remaining-- > 7) {
                vStream.readByte();
            }

            caps = buildCapabilityList();

            // Each capability costs a 4-byte record header plus its byte count. With the three
            // base capabilities at 0 this sums to 12, and with the five diagnostic ones added to
            // 32.
            int numCapBytes = caps.stream()
                    .mapToInt(cap -> cap.getByteCount() + 4)
                    .sum();

            int len = numCapBytes + 2; // 2 bytes for the number of bytes of caps
            // Command 1 for device 0; the length covers the 2-byte total written next plus every
            // record.
            USBWritePacket packet = new USBWritePacket(1,
                    0, len);

            packet.writeHeader();
            packet.writeInt2(numCapBytes);

            // Only each capability's size and id are written; no payload bytes follow them.
            caps.forEach(cap -> {
                packet.writeInt2(cap.getByteCount());
                packet.writeInt2(cap.getCapabilityId());
            });
            vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());

        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions from the stream pass through a method that
            // declares none; processCommand then decides whether to rethrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates and registers the monitor client for this session. The USB implementation is
     * initialized first with the stored context. The client is keyed in the repository by the
     * session id it was given and gets a back-reference to this driver. Only then is it stored in
     * usbClientMonitor and asked to show its permission prompt.
     */
    void setupUsbMonitorClient() {
        CtxUsbContext.initializeUSBImpl(androidContext);
        CtxUsbMonitorClient ctxUsbMonitorClient = new CtxUsbMonitorClient(androidContext.getApplicationContext());
        ctxUsbMonitorClient.getCtxSessionInfo().setSessionId(String.valueOf(getSessionInfo().getSessionId()));
        CtxUsbMonitorClientRepository.addToClientRepository(ctxUsbMonitorClient.getCtxSessionInfo().getSessionId(), ctxUsbMonitorClient);
        ctxUsbMonitorClient.getCtxSessionInfo().setUsbVirtualDriver(this);
        usbClientMonitor = ctxUsbMonitorClient;
        ctxUsbMonitorClient.promptPermissionDialogForChromeBooks();
    }

    /**
     * Handles the host's bind commit; a byte count of 7 or less carries no capabilities and is
     * ignored. Otherwise it reads a 2-byte total and parses the capability records. It then
     * creates the monitor client, copies the optimized interface classes into it and runs its
     * automatic USB setup with the stored profile.
     */
    void processBindCommit(int packetLen) {
        try {
            if (packetLen <= 7) {
                return;
            }

            ArrayList<USBCapability> commitCaps = new ArrayList();
            List<Integer> optimizedVcUsbInterfaceClassList = new ArrayList();

            // Total caps count, not used
            vStream.readUInt2();

            // Example: a byte count of 27 leaves 20 bytes for the records loop.
            int remainingPacketLen = packetLen - 7;
            processCapabilities(remainingPacketLen, commitCaps, optimizedVcUsbInterfaceClassList);
            // The monitor client is created only after all records are read, so an exception while
            // reading them leaves usbClientMonitor unset.
            setupUsbMonitorClient();

            // Must follow setupUsbMonitorClient, which assigns usbClientMonitor.
            usbClientMonitor.getOptimizedVcUsbInterfaceClassList().addAll(optimizedVcUsbInterfaceClassList);
            usbClientMonitor.autoUsbInit(icaProfile);

            logCommitCaps(commitCaps);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Accepts a device the host agreed to. After the monitor records the accepted state, a fresh
     * request item is stored for the device id and the reaper for its transfers is started. Later
     * device commands find this item by the same id; without it they tell the host the device is
     * gone.
     */
    void acceptDeviceAnnounce(int deviceId) {
        usbClientMonitor.handleUsbRedirectionDeviceAnnounceResponse(deviceId, USBRedirectState.ACCEPTED);
        CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
        ctxUrbRequestRepo.put(deviceId, new CtxUsbUrbRepoItem());
        CtxUsbContext.initializeUsbReaperForTransfers(deviceId, usbClientMonitor);
    }

    /**
     * Rejection only updates the monitor and creates no request item, so commands for this id
     * report the device gone unless an item already exists.
     */
    void rejectDeviceAnnounce(int deviceId) {
        usbClientMonitor.handleUsbRedirectionDeviceAnnounceResponse(deviceId, USBRedirectState.REJECTED);
    }

    /**
     * Announces a local device to the host with command 16: vendor and product ids, then three
     * strings each prefixed by its 2-byte byte count.
     */
    public void processCmdAnnounceDeviceC2H(int deviceId, int idVendor, int idProduct, USBVarBuf varBufStr1, USBVarBuf varBufStr2, USBVarBuf varBufStr3) {
        // Length is the 2+2 bytes of ids plus three 2-byte length fields plus the strings; strings
        // of 10, 8 and 4 bytes give 10+6+8+2+4+2 = 32.
        int len = varBufStr1.byteCount + 6
				+ varBufStr2.byteCount + 2
				+ varBufStr3.byteCount + 2;
        USBWritePacket packet = new USBWritePacket(16, deviceId, len);

        packet.writeHeader();
        packet.writeInt2(idVendor);
        packet.writeInt2(idProduct);

        packet.writeInt2(varBufStr1.byteCount);
        for (int i = 0; i < varBufStr1.data.length; i++) {
            packet.writeByte(varBufStr1.data[i]);
        }

        packet.writeInt2(varBufStr2.byteCount);
        for (int i = 0; i < varBufStr2.data.length; i++) {
            packet.writeByte(varBufStr2.data[i]);
        }

        packet.writeInt2(varBufStr3.byteCount);
        for (int i = 0; i < varBufStr3.data.length; i++) {
            packet.writeByte(varBufStr3.data[i]);
        }
        vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());
    }

    /**
     * Tells the host a device was vetoed with command 17: a 4-byte reason code followed by vendor,
     * product and version strings, each prefixed by its 2-byte byte count.
     */
    public void processCmdAnnounceDeviceVetoedC2H(int reasonCode, int deviceId, USBVarBuf vendor, USBVarBuf product, USBVarBuf version) {
        int len = vendor.byteCount + 11 + product.byteCount + version.byteCount;
        USBWritePacket packet = new USBWritePacket(17, deviceId, len);

        packet.writeHeader();
        packet.writeInt4(reasonCode);
        packet.writeInt2(vendor.byteCount);
        for (int i = 0; i < vendor.data.length; i++) {
            packet.writeByte(vendor.data[i]);
        }

        packet.writeInt2(product.byteCount);
        for (int i = 0; i < product.data.length; i++) {
            packet.writeByte(product.data[i]);
        }

        packet.writeInt2(version.byteCount);
        for (int i = 0; i < version.data.length; i++) {
            packet.writeByte(version.data[i]);
        }
        vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());
    }

    /**
     * Command 54 with no payload beyond the header.
     */
    public void processCmdDeviceGoneC2H(int deviceId) {
        USBWritePacket packet = new USBWritePacket(54, deviceId, 0);
        packet.writeHeader();
        vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());
    }

    /**
     * The endpoint byte is read before the device lookup, so the packet's payload is consumed
     * whether or not the device still has a request item. The reset itself runs on the device's
     * transfer queue executor, and a failure there is only logged with no status sent back.
     */
    private void processCmdClearHaltAndResetEndpointH2CAsync(int packetLen, final int deviceId) throws EOFException {
        final byte endpoint = vStream.readByte();
        CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
        if (ctxUsbUrbRepoItem == null) {
            usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
        } else {
            ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                try {
                    UsbVdCommandImpl.performClearHaltAndResetEndPoint(deviceId, endpoint, usbClientMonitor);
                } catch (Exception e) {
                    LogFacade.logErrorFeature(TAG, "USB", "Exception in processCmdClearHaltAndResetEndpointH2CAsync " + e);
                }
            });
        }
    }

    /**
     * Carries no payload, so nothing is read. As in the other async handlers, a missing request
     * item makes the monitor tell the host the device is gone, and a failure in the executor is
     * only logged.
     */
    private void processCmdResetDeviceH2CAsync(int packetLen, final int deviceId) throws EOFException {
        CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
        if (ctxUsbUrbRepoItem == null) {
            usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
        } else {
            ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                try {
                    UsbVdCommandImpl.performDeviceReset(deviceId, usbClientMonitor);
                } catch (Exception e) {
                    LogFacade.logErrorFeature(TAG, "USB", "Exception in processCmdResetDeviceH2CAsync " + e.getMessage());
                }
            });
        }
    }

    /**
     * Same pattern as clear halt: the endpoint is read first, the reset runs on the device's
     * executor, and a failure is logged as a warning with no reply.
     */
    private void processCmdResetEndpointH2CAsync(int packetLen, final int deviceId) throws EOFException {
        final byte endpoint = vStream.readByte();
        CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
        if (ctxUsbUrbRepoItem == null) {
            usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
        } else {
            ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                try {
                    UsbVdCommandImpl.performEndpointReset(deviceId, endpoint, usbClientMonitor);
                } catch (Exception e) {
                    LogFacade.logWarningSimple(TAG, "USB", "Exception in processCmdResetEndpointH2CAsync " + e);
                }
            });
        }
    }

    /**
     * Reads a 4-byte value and passes it with the device id to CtxUsbDevice.deviceStopResponse, on
     * the reading thread and with no request item lookup.
     */
    private void processCmdStopDeviceResponseH2C(int packetLen, int deviceId) throws EOFException {
        int varLen = vStream.readInt4();
        CtxUsbDevice.deviceStopResponse(deviceId, varLen);
    }

    /**
     * Reached through command 55 only when diagnostics are disabled; it reads no payload.
     */
    private void processCmdStoppedDeviceH2C(int packetLen, int deviceId) {
        usbClientMonitor.handleDeviceStopFromHostAsync(deviceId);
    }

    /**
     * Reads the 2-byte URB handle, then cancels on the device's executor. If the cancel throws,
     * status -1 is sent for that handle so the host still gets a completion for it.
     */
    private void processCmdUrbCancelH2CAsync(int packetLen, final int deviceId) throws EOFException {
        final int urbHandle = vStream.readUInt2();
        CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
        CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
        if (ctxUsbUrbRepoItem == null) {
            usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
        } else {
            ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                try {
                    LogFacade.logInfoFeature(TAG, "USB", "Urb cancelled is " + urbHandle);
                    UsbVdCommandImpl.performUrbCancel(deviceId, urbHandle, usbClientMonitor);
                } catch (Exception e) {
                    LogFacade.logWarningSimple(TAG, "USB", "Exception in processCmdUrbCancelH2CAsync " + e);
                    processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                }
            });
        }
    }

    /**
     * Runs synchronously: it reads the language id, URB handle and index and hands them straight
     * to UsbVdCommandImpl, with no request item lookup.
     */
    void processCmdGetStringH2C(int packetLen, int deviceId) {
        try {
            final int langId = vStream.readUInt2();
            final int urbHandle = vStream.readUInt2();
            final byte index = vStream.readByte();
            UsbVdCommandImpl.requestGetString(deviceId, langId, urbHandle, index);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the URB handle and configuration value on the reading thread, then selects the
     * configuration on the device's executor; a failure there is answered with status -1 for the
     * handle.
     */
    void processCmdSelectConfigurationH2C(int packetLen, final int deviceId) {
        try {
            final int urbHandle = vStream.readUInt2();
            final byte configuration = (byte)vStream.readByte();
            CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
            CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
            if (ctxUsbUrbRepoItem == null) {
                usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            } else {
                ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                    try {
                        LogFacade.logVerbose(TAG, "selected config " + (int)configuration + " and urb Handle is " + urbHandle);
                        UsbVdCommandImpl.performSelectConfiguration(deviceId, urbHandle, (int)configuration, usbClientMonitor);
                    } catch (Exception e) {
                        LogFacade.logErrorFeature(TAG, "USB", "Exception in processCmdSelectConfigurationH2CAsync  " + e);
                        processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same pattern for an interface and alternate setting: both bytes are read before the lookup,
     * and a failed selection is answered with status -1.
     */
    void processCmdSelectInterfaceH2C(int packetLen, final int deviceId) {
        try {
            final int urbHandle = vStream.readUInt2();
            final byte iface = (byte)vStream.readByte();
            final byte altsetting = (byte)vStream.readByte();
            CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
            CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
            if (ctxUsbUrbRepoItem == null) {
                usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            } else {
                ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                    try {
                        LogFacade.logInfoFeature(TAG, "USB", "selected interface is  " + (int)iface + " and alternate interface is " + altsetting + " and URB handle is " + urbHandle);
                        UsbVdCommandImpl.performSelectInterface(deviceId, urbHandle, (int) iface, (int) altsetting, usbClientMonitor);
                    } catch (Exception e) {
                        LogFacade.logErrorFeature(TAG, "USB", "Exception in processCmdSelectInterfaceH2CAsync  " + e);
                        processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses a control URB: handle, endpoint, flags, the setup fields and a 4-byte data length,
     * then, for host-to-device transfers, the data bytes themselves. The transfer runs on the
     * device's executor with the parsed values captured in final locals.
     */
    void processCmdSendUrbControlH2C(int packetLen, final int deviceId) {
        try {
            final int urbHandle = vStream.readUInt2();
            final byte endpoint = (byte)vStream.readByte();
            final int flags = vStream.readUInt2();
            final byte requestType = (byte)vStream.readByte();
            final byte request = (byte)vStream.readByte();
            final int uValue = vStream.readUInt2();
            final int uIndex = vStream.readUInt2();
            // Bit 0 of the flags marks a device-to-host transfer
            boolean din = (flags & 1) != 0;
            final int dataLength = vStream.readInt4();
            // The setup packet carries the length in a 16-bit field
            if (dataLength > 0xFFFF || !isTransferLengthValid(dataLength, din, packetLen)) {
                // A rejected length gets status -1 for the handle without touching the device.
                LogFacade.logWarningSimple(TAG, "USB", "Invalid control transfer length " + dataLength);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                return;
            }
            // The buffer has the requested length in both directions. Only host-to-device
            // transfers fill it from the stream, so for a device-to-host transfer it is
            // zero-filled when passed on.
            final byte[] data = new byte[dataLength];
            if ((dataLength != 0) && (!din)) {
                for (int i = 0; i < dataLength; i++) {
                    data[i] = (byte)vStream.readByte();
                }
            }
            CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
            CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
            if (ctxUsbUrbRepoItem == null) {
                usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            } else {
                final boolean finalDin = din;
                ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                    try {
                        LogFacade.logVerbose(TAG, "Control transfer called " + urbHandle + " and Endpoint is " + (int)endpoint +
                                " and flags are din= " + finalDin +
                                " requestType " + (int)requestType + " request" + (int)request +
                                " and value is " + uValue + " and Index is " + uIndex +
                                " and Data Length is " + dataLength);
                        UsbVdCommandImpl.performControlTransfer(deviceId, urbHandle, (int)endpoint, (int)flags, requestType,
                                request, uValue, uIndex, dataLength, data, usbClientMonitor);
                    } catch (Exception e) {
                        LogFacade.logErrorFeature(TAG, "USB", "Exception in performControlTransfer in processCmdSendUrbControlH2CAsync " + e);
                        processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Bulk URB: handle, endpoint, flags and data length, then outgoing data. Validation, buffer
     * and executor handling match the control path, minus the 16-bit length cap.
     */
    void processCmdSendUrbBulkH2C(int packetLen, final int deviceId) {
        try {
            final int urbHandle = vStream.readUInt2();
            final byte endpoint = (byte)vStream.readByte();
            final int flags = vStream.readUInt2();
            boolean din = (flags & 1) != 0;
            final int dataLength = vStream.readInt4();
            if (!isTransferLengthValid(dataLength, din, packetLen)) {
                LogFacade.logWarningSimple(TAG, "USB", "Invalid bulk transfer length " + dataLength);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                return;
            }
            final byte[] data = new byte[dataLength];
            if ((dataLength != 0) && (!din)) {
                for (int i = 0; i < dataLength; i++) {
                    data[i] = (byte)vStream.readByte();
                }
            }
            CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
            CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
            if (ctxUsbUrbRepoItem == null) {
                usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            } else {
                ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                    try {
                        UsbVdCommandImpl.performBulkTransfer(deviceId, urbHandle, endpoint, flags, dataLength, data, usbClientMonitor);
                    } catch (Exception e) {
                        LogFacade.logWarningSimple(TAG, "USB", "Exception in processCmdSendUrbBulkH2CAsync " + e);
                        processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Interrupt URB with the same layout and checks as bulk; the transfer is queued through
     * queueInterruptTransfer on the device's executor.
     */
    void processCmdSendUrbInterruptH2C(int packetLen, final int deviceId) {
        try {
            final int urbHandle = vStream.readUInt2();
            final byte endpoint = (byte)vStream.readByte();
            final int flags = vStream.readUInt2();
            boolean din = (flags & 1) != 0;
            final int dataLength = vStream.readInt4();
            if (!isTransferLengthValid(dataLength, din, packetLen)) {
                LogFacade.logWarningSimple(TAG, "USB", "Invalid interrupt transfer length " + dataLength);
                processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                return;
            }
            final byte[] data = new byte[dataLength];
            if ((dataLength != 0) && (!din)) {
                for (int i = 0; i < dataLength; i++) {
                    data[i] = (byte)vStream.readByte();
                }
            }
            CtxUrbRequestRepo ctxUrbRequestRepo = CtxUrbRequestRepo.getUrbRequestRepo();
            CtxUsbUrbRepoItem ctxUsbUrbRepoItem = ctxUrbRequestRepo.get(deviceId);
            if (ctxUsbUrbRepoItem == null) {
                usbClientMonitor.notifyUsbDeviceGoneToServer(deviceId);
            } else {
                ctxUsbUrbRepoItem.getTransferQueueExecutor().execute(() -> {
                    try {
                        LogFacade.logInfoFeature(TAG, "USB", "Interrupt Transfer called urbHandle is " + urbHandle + " and endpoint is " + (int)endpoint
                                + " and din = " + din  + " and data Length is " + dataLength);
                        UsbVdCommandImpl.queueInterruptTransfer(deviceId, urbHandle, endpoint,
                                flags, dataLength, data, usbClientMonitor);
                    } catch (Exception e) {
                        LogFacade.logWarningSimple(TAG, "USB", "Exception in processCmdSendUrbInterruptH2CAsync " + e);
                        processCmdUrbStatusC2H(deviceId, urbHandle, -1);
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns at once unless the flag set by buildCapabilityList is on.
     */
    void processCmdIsochronousTransferH2C(int packetLen, final int deviceId) {
        try {
            final boolean isIsoSupported = isIsochronousTransferSupported;
            if (!isIsoSupported) {
                LogFacade.logInfo(TAG, "Isochronous Transfers are not supported Ignoring the Transfer request.");
                return;
            }

            vStream.available();
            // Fields are read in wire order: handle, endpoint, flags, requested size, start frame,
            // packet count and a minimum packet size, then one 4-byte size per packet.
            final int urbHandle = vStream.readUInt2();
            final byte endpoint = (byte) vStream.readByte();
            final int flags = vStream.readUInt2();
            final int requestedTransferSize = vStream.readInt4();
            final int startFrame = vStream.readInt4();
            final int totalPackets = vStream.readInt2();
            final boolean isDirectionIn = (flags & 1) == 1;

            final int minPacketSize = vStream.readInt4();

            final int[] packetSizes = new int[totalPackets];
            int totalActualDataSize = 0;

            // Sums the packet sizes into totalActualDataSize, stopping at the first size that
            // would overrun the outgoing data left in the stream or wrap the int sum. Example: for
            // outgoing sizes 100 and 200 with 250 bytes available, the first is added and the
            // second stops the loop, giving 100.
            for (int i = 0; i < totalPackets; i++) {
                packetSizes[i] = vStream.readInt4();

                // Outgoing payload must not exceed the bytes still available in the stream
                if (!isDirectionIn && packetSizes[i] + totalActualDataSize > vStream.available()) {
                    break;
                }
                int tempSize = totalActualDataSize + packetSizes[i];
                // A sum smaller than before means the addition overflowed or the size was
                // negative; either stops the loop.
                if (tempSize < totalActualDataSize) {
                    break;
                }
                totalActualDataSize += packetSizes[i];
            }

            final byte[] dataBuffer = new byte[totalActualDataSize];

            if (!isDirectionIn) {
                for (int i = 0; i < totalActualDataSize; i++) {
                    dataBuffer[i] = (byte) vStream.readByte();
                }
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes command 52 for the given interface number to the stream passed in, not to the
     * driver's own vStream.
     */
    public void processCmdStopDeviceC2H(VirtualStream vStream, int ifaceNum) {
        USBWritePacket packet = new USBWritePacket(52, ifaceNum, 7);
        packet.writeHeader();
        vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());
    }

    /**
     * Returns a completed URB with command 32, sent through CtxUsbDeviceUtils rather than a direct
     * stream write.
     */
    public void processCmdUrbResponseC2H(int deviceId, int urbHandle, int status, int actualLength, byte[] data) {
        // urb handle, status and actual length, followed by the data
        int len = data.length + 10;
        // Example: 64 data bytes give a length of 74.
        USBWritePacket packet = new USBWritePacket(32, deviceId, len);
        packet.writeHeader();
        packet.writeInt2(urbHandle);
        packet.writeInt4(status);
        packet.writeInt4(actualLength);
        packet.writeBytes(data);

        CtxUsbDeviceUtils.sendUsbPacketToServer(vStream, packet);
    }

    /**
     * Returns a completed isochronous URB with command 31. The payload is handle, status, a 4-byte
     * data length, start frame and packet count, then the per-packet lengths, the per-packet
     * actual lengths and finally the data.
     */
    public void processCmdISOCUrbResponseC2H(int deviceId, int urbHandle, int status,
                                             int packetCount, int startFrame,
                                             int[] packetLengths, int[] actualLengths,
                                             byte[] actualData) {
        // Each packet length and each actual length is a 4-byte integer
        int totalIsoPacketsSize = packetCount * 4;

        // The 6 covers the 4-byte start frame and the 2-byte packet count. Example: 3 packets and
        // 300 data bytes give 12+6+12+300 = 330, and len adds 10 for handle, status and this
        // length field, giving 340.
        int totalDataLength = totalIsoPacketsSize + 6 + totalIsoPacketsSize + actualData.length;
        int len = totalDataLength + 10;

        USBWritePacket packet = new USBWritePacket(31, deviceId, len);
        packet.writeHeader();
        packet.writeInt2(urbHandle);
        packet.writeInt4(status);
        packet.writeInt4(totalDataLength);
        packet.writeInt4(startFrame);
        packet.writeInt2(packetCount);

        // Write iso_packets (lengths)
        for (int i = 0; i < packetCount; i++) {
            packet.writeInt4(packetLengths[i]);
        }

        // Write actual_data (actual lengths)
        for (int i = 0; i < packetCount; i++) {
            packet.writeInt4(actualLengths[i]);
        }

        // Write actual data
        for (int i = 0; i < actualData.length; i++) {
            packet.writeByte(actualData[i]);
        }

        // The wire buffer is split by CtxUsbContext.divideArray with a size of 4092, and the
        // pieces are written in list order.
        List<byte[]> chunks = CtxUsbContext.divideArray(packet.getWiredata(), 4092);

        for (int i = 0; i < chunks.size(); i++) {
            vStream.writeBytes(chunks.get(i), 0, chunks.get(i).length);
        }
    }

    /**
     * Reports only a status for a URB handle, using command 31 and a 6-byte length for handle and
     * status. The URB handlers send -1 through it when a request is rejected or fails.
     */
    public void processCmdUrbStatusC2H(int deviceId, int urbHandle, int status) {
        int len = 2 + 4;
        USBWritePacket packet = new USBWritePacket(31, deviceId, len);
        packet.writeHeader();
        packet.writeInt2(urbHandle);
        packet.writeInt4(status);
        vStream.writeBytes(packet.getWiredata(), 0, packet.getByteCount());
    }

    /**
     * Replaces the stream used for all reads and most writes.
     */
    public void setVstream(VirtualStream vStream) {
        this.vStream = vStream;
    }

    @Override
    protected void processCommand() throws Exception {
        try {
            // processBindCommit and sendCapabilityList subtract this same 7 from the header's byte
            // count.
            int maxSipDataSize = 7;

            USBPacketHeader header = new USBPacketHeader();
            // Reads one header; each case below must consume its command's payload so the next
            // call starts on a header.
            USBWire.marshallReadPacketHeader(vStream, header, maxSipDataSize);

            // Commands 0 and 2 handle setup, 18 and 19 the host's answer to a device announce, and
            // the rest device and URB requests.
            switch (header.command) {
                case 2:
                    processBindCommit(header.byteCount);
                    break;

                case 0:
                    sendCapabilityList(header.byteCount);
                    break;

                case 18:
                    acceptDeviceAnnounce(header.deviceId);
                    break;

                case 19:
                    rejectDeviceAnnounce(header.deviceId);
                    break;

                case 53:
                    processCmdStopDeviceResponseH2C(header.byteCount, header.deviceId);
                    break;

                case 50:
                    processCmdClearHaltAndResetEndpointH2CAsync(header.byteCount, header.deviceId);
                    break;

                case 48:
                    processCmdUrbCancelH2CAsync(header.byteCount, header.deviceId);
                    break;

                case 33:
                    processCmdGetStringH2C(header.byteCount, header.deviceId);
                    break;

                case 51:
                    processCmdResetDeviceH2CAsync(header.byteCount, header.deviceId);
                    break;

                case 49:
                    processCmdResetEndpointH2CAsync(header.byteCount, header.deviceId);
                    break;

                case 34:
                    processCmdSelectConfigurationH2C(header.byteCount, header.deviceId);
                    break;

                case 35:
                    processCmdSelectInterfaceH2C(header.byteCount, header.deviceId);
                    break;

                case 36:
                    processCmdSendUrbControlH2C(header.byteCount, header.deviceId);
                    break;

                case 37:
                    processCmdSendUrbBulkH2C(header.byteCount,
                            header.deviceId);
                    break;

                case 38:
                    processCmdSendUrbInterruptH2C(header.byteCount, header.deviceId);
                    break;

                case 39:
                    processCmdIsochronousTransferH2C(header.byteCount, header.deviceId);
                    break;

                case 55:
                    // Command 55 means a supportability request when diagnostics are enabled and a
                    // stopped device otherwise; the flag comes from driverStart.
                    if (isUSBDiagnosticsEnabled) {
                        processCmdSupportabilityRequest();
                        TapAnalytics.sendNamedEvent(TapEventName.FEATURE_USB_DIAGNOSTICS_TOOL);
                        break;
                    } else {
                        processCmdStoppedDeviceH2C(header.byteCount, header.deviceId);
                        break;
                    }
                default:
                    LogFacade.logWarningSimple(TAG, "USB", "processCommand: unknown command: " + header.command);
                    break;
            }
        } catch (Throwable t) {
            // Any Throwable is caught so one failed command does not end processing, and only the
            // first error ever is logged.
            if (hasLoggedError.compareAndSet(false, true)) {
                LogFacade.logErrorFeature(TAG, "USB", String.format("An error occurred: %s, error message: %s", t, t.getMessage()));
            }
            // Re-throw only if it's an Error or EOFException
            if (t instanceof Error || t instanceof EOFException) {
                // Errors and EOFException, including a checked one passed through sneakyThrow,
                // reach the caller; everything else is dropped here.
                throw t;
            }
        }
    }

    /**
     * Processes the supportability request from the server, collects the supportability data,
     * and sends it back to the server.
     *
     * This method performs the following steps:
     * 1. Collects supportability data by calling {@link SupportabilityUtils#processSupportabilityRequestData(DiagnosticsItems)}.
     * 2. Constructs a packet containing the supportability data and required headers.
     * 3. Sends the supportability data back to the server through the virtual stream.
     *
     * Exception Handling:
     * - Handles exceptions that may occur during data collection or packet transmission.
     * - Logs appropriate error or warning messages for debugging and troubleshooting purposes.
     */
    void processCmdSupportabilityRequest() {
        try {
            // Collect the currently attached USB devices
            List<DiagnosticsItems.CtxUsbDeviceItem> deviceList = SupportabilityUtils.generateDeviceList();
            // The device list is stored in diagnosticsItems and also used to derive the client's
            // own rules.
            diagnosticsItems.setDeviceList(deviceList);

            List<DiagnosticsItems.ClientDeviceRule> clientDeviceRules = SupportabilityUtils.generateLocalUsbDeviceRules(deviceList);

            diagnosticsItems.setClientDefaultRules(clientDeviceRules);
            SupportabilityUtils.setIsDeniedAndDeviceType(diagnosticsItems);

            // Serializes everything diagnosticsItems holds, including what the bind commit stored,
            // so the reply carries both host-announced rules and local state.
            byte[] supportabilityData = SupportabilityUtils.processSupportabilityRequestData(diagnosticsItems);

            // With no data nothing is sent to the host.
            if (supportabilityData == null || supportabilityData.length == 0) {
                LogFacade.logWarningSimple(TAG, "USB", "Supportability data is empty.");
                return;
            }

            // Example: 120 bytes of data give 124; the packet goes out with command 56 for device
            // 0.
            int dataLength = 4 + supportabilityData.length;  // 4 bytes for length field + actual data length

            // Create the USBWritePacket object with the appropriate command and data length
            USBWritePacket packet = new USBWritePacket(56,
                    0, dataLength);

            packet.writeHeader();  // Writing the packet header
            packet.writeInt4(supportabilityData.length);  // Write the length of the supportability data
            packet.writeBytes(supportabilityData);  // Write the actual supportability data

            // Send the packet over the virtual stream if available
            if (vStream != null) {
                CtxUsbDeviceUtils.sendUsbPacketToServer(vStream, packet);
                LogFacade.logVerbose(TAG, "Supportability response written successfully.");
            } else {
                LogFacade.logErrorFeature(TAG, "USB", "Virtual stream is null. Cannot write supportability response.");
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so a failed supportability request never
            // reaches processCommand's error handling.
            LogFacade.logErrorFeature(TAG, "USB",  "Error processing supportability request: " + e.getMessage());
        }
    }

    // Outgoing data is carried inside the packet, so it cannot exceed the packet length
    private static boolean isTransferLengthValid(int dataLength, boolean din, int packetLen) {
        // Example: with a packet length of 100, an outgoing length of 200 fails while an incoming
        // 200 passes; any negative length fails.
        return dataLength >= 0 && (din || dataLength <= packetLen);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T, inferred as RuntimeException at each call site, lets a checked
        // exception be thrown without a declaration. The method never returns, and callers write
        // throw sneakyThrow(t) only so the compiler sees the branch end.
        throw (T) thrown;
    }
}
