/*
 * Runs the control channel of a remote session: processCommand reads each packet's four-byte
 * header and body, then dispatches on the message type. A bind request is answered with the
 * client's values for each known capability. A bind commit re-reads the capabilities, may launch
 * the initial program and maps storage that is already attached. launchApp writes launch requests
 * and stacks their callbacks, which launch responses pop. On Chromebooks, storage attach and
 * detach events run on worker threads that update drive mappings and ask the session stack for PnP
 * events. channelActive, hasCommitted, maxCmdLineLength and launchCallbacks carry state between
 * these paths.
 */
package com.pelvaro.client.module.vd.cvc;

import app.resources.ResourceIds;

import servicehelper.SessionManagerUtil;


import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.pelvaro.client.gui.IMediaStorageManagerObserver;
import com.pelvaro.client.gui.MediaStorageManager;
import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.hdx.client.session.AppLaunchInfo;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.LaunchMetrics;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.Utf16Encoder;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics2.CasEventHandler;

import audio.FeatureFlags;

//
// Control Virtual Driver
//
public class CTLVirtualDriver extends VirtualDriver implements AppLauncher, AppLaunchInfo, IMediaStorageManagerObserver
{

    private static final String TAG = "CTLVirtualDriver";
    /**
     * Fixed channel parameters handed to the base class by the constructor; what each argument
     * means is defined by VirtualDriverParameters.
     */
    private static final VirtualDriverParameters CTL_MODULE_PARAMETERS = new VirtualDriverParameters("Control", 1, 2, "CTXCTL ", 2048, 1, 0);
    /**
     * SFTA level the server must offer, and the only level the client echoes back, when canDoSFTA
     * is set.
     */
    private static final int ICACC_SFTA_URL = 1;

    /**
     * Size of the bind response's fixed part after the four-byte header: a uint16 holding this
     * value, the capability count byte and a pad byte.
     */
    private static final int BIND_RESPONSE_LENGTH = 4;
    /**
     * Body size of the SFTA reply, which carries only the uint32 version.
     */
    private static final int SFTA_RESPONSE_LENGTH = 4;
    /**
     * Size of the launch request's fixed part after the header: uint16 fixed length, uint16
     * command-string offset, two zero uint16 fields and a zero uint32 of options, for 12 bytes.
     */
    private static final int LAUNCH_REQUEST_LENGTH = 12;
    /**
     * Message type codes: processCommand matches incoming packets against them, and the reply
     * builders write them as the third header byte.
     */
    private static final byte ICACC_BIND_REQUEST = 0;
    private static final byte ICACC_BIND_RESPONSE = 1;
    private static final byte ICACC_BIND_COMMIT = 2;
    /**
     * Capability type codes matched in readCapabilities; any other type is skipped and is not
     * echoed.
     */
    private static final byte ICACC_CAPABILITY_VERSION = 1;
    private static final byte ICACC_CAPABILITY_ENCODING = 2;
    private static final byte ICACC_CAPABILITY_LAUNCH_PARAMETERS = 3;
    private static final byte ICACC_CAPABILITY_INITIAL_PROGRAM = 5;
    private static final byte ICACC_CAPABILITY_PNP = 7;
    private static final byte ICACC_CAPABILITY_SFTA = 6;
    private static final byte ICACC_CAPABILITY_SESSION_EVENT = 10;
    private static final byte ICACC_LAUNCH_REQUEST = 3;
    private static final byte ICACC_LAUNCH_RESPONSE = 4;
    private static final byte ICACC_SFTA_URL_LAUNCH_REQUEST = 9;
    private static final byte ICACC_SFTA_URL_RESPONSE = 10;
    private static final byte ICACC_PNP_EVENT_REQUEST = 11;
    private static final byte ICACC_PNP_EVENT_RESPONSE = 12;
    private static final byte ICACC_SESSION_EVENT = 15;
    /**
     * Version written into the version capability reply and into the SFTA reply.
     */
    private static final int ICACC_CURRENT_VERSION = 1;
    private static final byte ICACC_ENCODING_UNICODE = 2;
    private static final byte ICACC_FLAG_INITIAL_PROGRAM_SUPPORT = 1;
    private static final int ICACC_LAUNCH_FLAGS_DEFAULT = 0;
    /**
     * Prefix that convertToCDMFPath puts before a path; the runtime string is \\Client\C$.
     */
    private static final String CDM_FILEPATH = "\\\\Client\\C$";
    /**
     * Set by setStack or setTestingICAStack; it supplies the Android context and performs drive
     * mapping. It must be set before storage events or session GUID events arrive.
     */
    private SessionStack stack;
    /**
     * Becomes true once the bind response has been sent; a commit packet can launch the initial
     * program only after that.
     */
    private boolean hasCommitted = false;
    /**
     * Comes from the profile's CREnabled value; it decides whether the SFTA capability reply
     * grants URL redirection.
     */
    private boolean canDoSFTA;
    private String initialProgram;
    private String longCommandLine;
    private String sessionSharingkey;
    /**
     * Stays 0 until a non-zero launch-parameters capability arrives, then holds an even byte count
     * that bounds the UTF-16 command string in launch requests.
     */
    private int maxCmdLineLength = 0;
    /**
     * Callbacks for launch requests that were written: launchApp pushes one, and
     * handleLaunchResponse or driverShutdown pops it. Because a Stack is LIFO, each response goes
     * to the most recently pushed callback.
     */
    private Stack launchCallbacks = new Stack();
    /**
     * Set as soon as any capability packet is read; until then launchApp writes nothing and
     * returns false.
     */
    private boolean channelActive = false;
    /**
     * Static, so the static and dynamic drive-mapping analytics events are each tracked at most
     * once per process, across all driver instances.
     */
    private static boolean isSent_staticCdm = false;
    private static boolean isSent_dynamicCdm = false;
    /**
     * PnP event codes exposed to other classes.
     */
    public static final int CTXPNP_DEVNODES_CHANGED = 7;
    public static final int CTXPNP_CONFIGCHANGED = 25;
    public static final int CTXPNP_QUERYCHANGECONFIG = 24;
    public static final int CTXPNP_CONFIGCHANGECANCELED = 65535;
    /**
     * handlePnpEventResponse compares the status only against CTXPNP_S_OK and CTXPNP_E_FAIL; it
     * logs any other value as an unknown status code.
     */
    private static final int CTXPNP_E_POINTER = 0x80004003;
    private static final int CTXPNP_E_NOINTERFACE = 0x80004002;
    private static final int CTXPNP_E_NOTIMPL = 0x80004001;
    private static final int CTXPNP_E_UNEXPECTED = 0x8000FFFF;
    private static final int CTXPNP_E_FAIL = 0x80004005;
    private static final int CTXPNP_E_ACCESSDENIED = 0x80070005;
    private static final int CTXPNP_E_INVALIDARG = 0x80070057;
    private static final int CTXPNP_E_HANDLE = 0x80070006;
    private static final int CTXPNP_E_ABORT = 0x80004004;
    private static final int CTXPNP_E_OUTOFMEMORY = 0x8007000E;
    private static final int CTXPNP_E_INSUFFICIENT_BUFFER = 0x8007007A;
    private static final int CTXPNP_E_NO_LICENSE = 0x80040000;
    private static final int CTXPNP_E_DEVICE_MAPPING_FAILURE = 0x80040001;
    private static final int CTXPNP_E_DEVICE_CUSTOM_ACTION_FAILURE = 0x80040002;
    private static final int CTXPNP_S_SESSION_DISCONNECT = 0x40000;
    private static final int CTXPNP_S_SESSION_RECONNECT = 0x40001;
    private static final int CTXPNP_W_S_SIGNAL_DEVICE_CHANGE_FAILED = 0x40002;
    private static final int CTXPNP_S_OK = 0x00000000;
    /**
     * Element type codes for PnP elements: incoming responses should carry a status-mapping
     * element, and outgoing requests carry a device-interface element.
     */
    private static final int CTXPNP_TYPE_STATUS_DEVICE_MAPPING = 0x00000000;
    private static final int CTXPNP_TYPE_DEVICE_INTERFACE = 0x00000005;
    /**
     * Bytes written by writePnpEventReqData: an 8-byte device specifier, then flag (4), request
     * type (2), data length (2) and sequence number (4), for 20.
     */
    private static final int PNP_EVENT_REQUEST_DATA_LENGTH = 20;
    private static final int CTXCTL_EL_TYPE_SESSION_EVENT_STATE = 1;
    private static final int CTXCTL_EL_TYPE_SESSION_EVENT_GUID = 2;
    private static final int ICACC_PNP_LEVEL_DCDM = 0x2;
    /**
     * Fixed part of a PnP response; together with an 8-byte element header and a 4-byte status, a
     * valid response body is 32 bytes.
     */
    private static final int PNP_EVENT_RESPONSE_DATA_LENGTH = 20;
    /**
     * Payload size of the device-interface element that writePnpDeviceElement builds: a 16-byte
     * GUID plus 16 zero bytes.
     */
    private static final int CTXPNP_DEVICE_INTERFACE_LENGTH = 32;
    private static final int CTXPNP_STATUS_DEVICE_MAPPING_LENGTH = 4;
    private static final int CTXPNP_ELEMENT_HEADER_LENGTH = 8;
    public static final int CTXPNP_DEVICEARRIVAL = 0x00008000;
    public static final int CTXPNP_DEVICEQUERYREMOVE = 0x00008001;
    public static final int CTXPNP_DEVICEQUERYREMOVEFAILED = 0x00008002;
    public static final int CTXPNP_DEVICEREMOVEPENDING = 0x00008003;
    public static final int CTXPNP_DEVICEREMOVECOMPLETE = 0x00008004;
    public static final int CTXPNP_DEVICETYPESPECIFIC = 0x00008005;
    public static final int CTXPNP_CUSTOMEVENT = 0x00008006;

    private MediaStorageManager mediaStorageManager;
    /**
     * Capability length at which the launch-parameters reply also carries the uint16 launch flags.
     */
    private static final int GENERIC_PARAMETERS_CAP_LENGTH = 10;
    /**
     * Sequence number for outgoing PnP requests; writePnpEventReqData uses the current value and
     * then increments it, so the first request carries 100 and the next 101.
     */
    private int dcdmSequenceNumber = 100;
    /**
     * Synchronized with launchApp so that pushes and pops on launchCallbacks do not interleave.
     * The body starts with an int32 launch status. If a response arrives with no callback pending,
     * Stack.pop throws EmptyStackException.
     */
    private synchronized void handleLaunchResponse(byte[] msg) throws IOException
    {
        int launchstatus = LittleEndianUtils.readInt32At(msg, 0);
        AppLaunchInfo callback = (AppLaunchInfo) launchCallbacks.pop();
        if (callback != null)
            callback.appLaunchStatus(launchstatus);
        // The launch is considered finished when the response arrives, whether or not a callback
        // was present.
        LaunchMetrics.getInstance().setEndTime(System.currentTimeMillis());
    }

    /**
     * Accepts only a body of exactly 20 + 32 + 8 = 60 bytes, matching what sendPnpEventRequest
     * produces. It reads the 8-byte identifier, the API version and the request type, logs the
     * request type and sends no reply.
     */
    private void handlePnpEventRequest(byte[] bytes)
    {
        int apiVersion, requestType, i;
        byte[] guid = new byte[8];

        //check if the received packet has correct length
        if (bytes.length == PNP_EVENT_REQUEST_DATA_LENGTH + CTXPNP_DEVICE_INTERFACE_LENGTH + CTXPNP_ELEMENT_HEADER_LENGTH)
        {
            for (i=0; i<guid.length; i++)
                guid[i] = (byte) LittleEndianUtils.readUInt8At(bytes, i);
            apiVersion = LittleEndianUtils.readInt32At(bytes, guid.length);
            requestType = LittleEndianUtils.readInt16At(bytes, guid.length + 4);
            LogFacade.logInfo(TAG,"Pnp request sent from Host, pnp event :" + requestType);
        }
    }

    /**
     * Accepts only a 32-byte body. Bytes 0-7 hold an identifier, 8-11 a drive letter index, 12-13
     * the event type, 14-15 the offset of the status element and 16-19 the sequence number. The
     * element at that offset holds its size, its type and a 4-byte status.
     */
    private void handlePnpEventResponse(byte[] msg)
    {
        int i;
        int guidtag, voPtrOffset;
        int eventType, sequenceNumber, status, elementType, elementSize, dataOffset;
        byte[] session_guid = new byte[8];
        //check if the received packet has correct length
        if (msg.length == PNP_EVENT_RESPONSE_DATA_LENGTH + CTXPNP_ELEMENT_HEADER_LENGTH + CTXPNP_STATUS_DEVICE_MAPPING_LENGTH)
        {
            //copy the session guid info
            for (i=0; i<session_guid.length; i++)
                session_guid[i] = (byte) LittleEndianUtils.readUInt8At(msg, i);
            // drive letter index
            guidtag = LittleEndianUtils.readInt32At(msg, session_guid.length);
            eventType = LittleEndianUtils.readInt16At(msg, 12);
            //get the VO Ptr offset field of msg.data
            voPtrOffset = LittleEndianUtils.readUInt16At(msg, 14);
            sequenceNumber = LittleEndianUtils.readInt32At(msg, 16);
            // The element header and status need 12 bytes from voPtrOffset. In a 32-byte body, an
            // offset of 20 passes (20 <= 32 - 12) and 21 fails.
            if (!hasBytes(msg, voPtrOffset, CTXPNP_ELEMENT_HEADER_LENGTH + CTXPNP_STATUS_DEVICE_MAPPING_LENGTH))
            {
                LogFacade.logError(TAG, "handlePnpEventResponse: element offset out of range: " + voPtrOffset);
                return;
            }
            // element header at this offset
            elementSize = LittleEndianUtils.readInt32At(msg, voPtrOffset);
            elementType = LittleEndianUtils.readInt32At(msg, voPtrOffset + 4);
            dataOffset = voPtrOffset + 8;

            // An unexpected element type is only logged; the status is still read from the same
            // position.
            if (elementType != CTXPNP_TYPE_STATUS_DEVICE_MAPPING)
                LogFacade.logError(TAG, "Unknown element type: " + elementType);

            int driveLetter;
            status = LittleEndianUtils.readInt32At(msg, dataOffset);
            // add 64 to get the drive letter character (1 is 'A')
            driveLetter = guidtag + 64;

            if(status == CTXPNP_S_OK)
                LogFacade.logInfo(TAG, "device successfully mapped to/removed from drive letter : " + (char)driveLetter);
            else if(status == CTXPNP_E_FAIL)
                LogFacade.logError(TAG, "device failed to map to/removed from drive letter : " + (char)driveLetter);
            else
                LogFacade.logWarningSimple(TAG,"handlePnpEventResponse: Unknown status code: " + status);
        }
    }

    /**
     * Checks that count bytes starting at offset lie inside msg. Comparing offset with msg.length
     * - count avoids overflowing offset + count. For a 32-byte msg and count 12, offsets 0 through
     * 20 pass.
     */
    private static boolean hasBytes(byte[] msg, int offset, int count)
    {
        return offset >= 0 && count >= 0 && offset <= msg.length - count;
    }

    /**
     * The body starts with a uint16 offset where the URL begins. The loop scans from that offset
     * to the first NUL byte or the end of the body. It then copies urlLength bytes starting at
     * index 2. The reply is the same every time: the SFTA response type with the current version.
     */
    private void handleSFTA(byte[] msg) throws IOException
    {
        if (!hasBytes(msg, 0, 2))
        {
            LogFacade.logError(TAG, "handleSFTA: packet too short");
            return;
        }
        ByteArrayOutputStream responseData = new ByteArrayOutputStream();
        int c;
        int startpos = c = LittleEndianUtils.readUInt16At(msg,0);
        while (c < msg.length)
        {
            byte b = msg[c];
            if ((char) b != '\0')
                c++;
            else
                break;
        }
        // Clamped so the copy never reads past the body. For example, if the body is 10 bytes, the
        // start is 2 and the NUL is at 8, the length is 6 and bytes 2-7 are copied. If the start
        // lies at or past the end, the length is 0.
        int urlLength = Math.max(0, Math.min(c - startpos, msg.length - 2));
        byte[] urlSubString = new byte[urlLength];
        System.arraycopy(msg, 2, urlSubString, 0, urlLength);
        // Reply layout: uint16 body length 4, message type, pad byte, then the uint32 version.
        LittleEndianUtils.writeUInt16(responseData,SFTA_RESPONSE_LENGTH);
        responseData.write(ICACC_SFTA_URL_RESPONSE);
        responseData.write(0);
        LittleEndianUtils.writeUInt32(responseData, ICACC_CURRENT_VERSION);
        byte[] reponsePacket = responseData.toByteArray();
        vStream.writeBytes(reponsePacket, 0, reponsePacket.length);
        vStream.flush();
    }

    /**
     * The body starts with the uint16 offset of the first element and a uint16 element count. Each
     * element has an 8-byte header (int32 object offset, int32 type), and offset moves forward by
     * exactly 8 per element. The GUID data is read from the position just after its header.
     */
    private void handleSessionEvent(byte[] msg) throws IOException
    {
        if (!hasBytes(msg, 0, 4))
        {
            LogFacade.logError(TAG, "handleSessionEvent: packet too short");
            return;
        }
        int offset = LittleEndianUtils.readUInt16At(msg,0);
        int noOfElements = LittleEndianUtils.readUInt16At(msg,2);
        String sessionGuid = null;
        for (int i = 0; i < noOfElements; i++)
        {
            // Stops at the first header that would run past the body, so a count larger than the
            // packet holds ends the loop early.
            if (!hasBytes(msg, offset, 8))
            {
                LogFacade.logError(TAG, "handleSessionEvent: element offset out of range: " + offset);
                break;
            }
            int objectOffset = LittleEndianUtils.readInt32At(msg,offset);
            int elementType = LittleEndianUtils.readInt32At(msg,offset + 4);
            offset += 8;
            switch (elementType)
            {
                case CTXCTL_EL_TYPE_SESSION_EVENT_STATE:
                    // state events are ignored
                    break;
                case CTXCTL_EL_TYPE_SESSION_EVENT_GUID:
                    // Nothing is reported unless the named analytics feature flag is enabled. A
                    // GUID that cannot be formatted because fewer than 16 bytes remain is skipped.
                    // stack must already be set, because its context is passed along.
                    if(FeatureFlags.getInstance().isFeatureEnabled("rfandroid_analytics_ws", Boolean.TRUE)) {
                        sessionGuid = generateSessionGUID(msg, offset);
                        CasEventHandler casEventHandler = new CasEventHandler();
                        if (sessionGuid != null) {
                            casEventHandler.setSessionGuid(sessionSharingkey, sessionGuid, initialProgram, stack.getContext());
                        }
                    }
                    break;
                default:
                    LogFacade.logInfo(TAG,"Unknown element type"+elementType);
                    break;
            }

        }
    }

    /**
     * Formats 16 bytes as a braced GUID. Data1 is a little-endian int32, Data2 and Data3 are
     * little-endian uint16 values, and the last 8 bytes are printed in order as two hex digits
     * each. Integer.toHexString does not zero-pad, so a Data2 of 0x00AB prints as ab. A negative
     * Data1 prints as eight hex digits. Returns null if fewer than 16 bytes remain.
     */
    private String generateSessionGUID (byte[] msg, int offset) {
        String sgSequence = null;
        if (msg.length >= offset + 16) {
            int d1 = LittleEndianUtils.readInt32At(msg, offset);
            int d2 = LittleEndianUtils.readUInt16At(msg, offset + 4);
            int d3 = LittleEndianUtils.readUInt16At(msg, offset + 6);
            byte[] d4 = new byte[8];
            int i1 = 0;
            for (int pos = offset + 8; pos < offset + 16; pos++)
            {
                d4[i1] = (byte) LittleEndianUtils.readUInt8At(msg, pos);
                i1++;
            }

            sgSequence =
                    "{" +
                            Integer.toHexString(d1) + "-" +
                            Integer.toHexString(d2) + "-" +
                            Integer.toHexString(d3) + "-" +
                            String.format("%02x", d4[0]) +
                            String.format("%02x", d4[1])  + "-" +
                            String.format("%02x", d4[2]) +
                            String.format("%02x", d4[3]) +
                            String.format("%02x", d4[4]) +
                            String.format("%02x", d4[5]) +
                            String.format("%02x", d4[6]) +
                            String.format("%02x", d4[7]) + "}";
        }
        else
            LogFacade.logInfo(TAG, "Buffer did not have enough bytes");
        return sgSequence;
    }

    /**
     * Builds the 20-byte request part of a PnP request. The 8-character ASCII specifier, including
     * its trailing NUL, takes 8 bytes in UTF-8. The data length field always states 20, whatever
     * the caller passes.
     */
    private ByteArrayOutputStream writePnpEventReqData(int requestType, int flag)
    {
        ByteArrayOutputStream writeData = new ByteArrayOutputStream();

        //write the device specifier
        String deviceSpecifier  = "CTXCDM \0";
        byte[] byteArray = deviceSpecifier.getBytes(StandardCharsets.UTF_8);
        for (byte b : byteArray)
        {
            writeData.write(b);
        }

        //write flag
        LittleEndianUtils.writeInt32(writeData, flag);
        //write request type
        LittleEndianUtils.writeInt16(writeData,requestType);
        //write data length
        LittleEndianUtils.writeInt16(writeData,PNP_EVENT_REQUEST_DATA_LENGTH);
        //write sequence number
        LittleEndianUtils.writeInt32(writeData,dcdmSequenceNumber++);
        return writeData;
    }

    /* Returns the PnP manager GUID for the requested cdm level */
    private ByteArrayOutputStream getCtxPnpGuid(int level)
    {
        ByteArrayOutputStream deviceGuid = new ByteArrayOutputStream();

        // Level 2 writes 16 bytes: four single bytes, two little-endian 16-bit values and eight
        // single bytes. For any other level the stream stays empty, so a device element built from
        // it would be 16 bytes shorter than its declared 40.
        switch (level)
        {
            case 2:
                /* generate the DCDM GUID */
                deviceGuid.write(Integer.parseInt("42", 16));
                deviceGuid.write(Integer.parseInt("F7", 16));
                deviceGuid.write(Integer.parseInt("EE", 16));
                deviceGuid.write(Integer.parseInt("D6", 16));
                LittleEndianUtils.writeInt16(deviceGuid,Integer.parseInt("FFE3", 16));
                LittleEndianUtils.writeInt16(deviceGuid,Integer.parseInt("4495", 16));
                deviceGuid.write(Integer.parseInt("91", 16));
                deviceGuid.write(Integer.parseInt("26", 16));
                deviceGuid.write(Integer.parseInt("B1", 16));
                deviceGuid.write(Integer.parseInt("56", 16));
                deviceGuid.write(Integer.parseInt("49", 16));
                deviceGuid.write(Integer.parseInt("3C", 16));
                deviceGuid.write(Integer.parseInt("2D", 16));
                deviceGuid.write(Integer.parseInt("C8", 16));
                break;

            default:
                LogFacade.logInfo(TAG,"Unknown pnp level");
                break;
        }

        return deviceGuid;
    }

    /**
     * Builds a 40-byte device-interface element. It starts with an 8-byte header (int32 size 40,
     * int32 type 5), followed by the 16-byte DCDM GUID. The remaining 16 bytes are zero: 4 + 4 + 2
     * + 1 + 1 and then 4 bytes of flags.
     */
    private ByteArrayOutputStream writePnpDeviceElement() throws IOException
    {
        ByteArrayOutputStream deviceElement = new ByteArrayOutputStream();
        //write the element length: device interface plus element header
        LittleEndianUtils.writeInt32(deviceElement,CTXPNP_DEVICE_INTERFACE_LENGTH + CTXPNP_ELEMENT_HEADER_LENGTH);
        //write the element type which is CTXPNP_TYPE_DEVICE_INTERFACE
        LittleEndianUtils.writeInt32(deviceElement, CTXPNP_TYPE_DEVICE_INTERFACE);
        //write the pnp guid
        deviceElement.write(getCtxPnpGuid(ICACC_PNP_LEVEL_DCDM).toByteArray());
        LittleEndianUtils.writeInt32(deviceElement, 0);
        LittleEndianUtils.writeInt32(deviceElement, 0);
        LittleEndianUtils.writeInt16(deviceElement, 0);
        deviceElement.write(0);
        deviceElement.write(0);
        //flags
        LittleEndianUtils.writeInt32(deviceElement, 0);
        return deviceElement;
    }

    // This is the wrapper for launch application(s) in supported sharing modes
    boolean writeLaunchRequest(String serverFileName, String cmdLineArgs, boolean isShared) throws IOException {
        // Only names that start with # are sent, and the # is stripped. Any other name sends
        // nothing and returns false, so launchApp pushes no callback for it.
        String wrappedCmdLineArgs;

        // Multi-App specified as Path Or App Name and Arguments(Empty allowed)
        if (serverFileName.startsWith("#")) {
            wrappedCmdLineArgs = serverFileName.substring(1);
            LaunchMetrics.getInstance().setResourceName(wrappedCmdLineArgs);
            // wrap the name in quotes
            String wrappedServerFileName = wrappedCmdLineArgs;
            // Quotes are added only where missing. For example, #notepad becomes "notepad", and
            // the file specifier becomes #"notepad" followed by a NUL.
            if (!wrappedServerFileName.startsWith("\""))
                wrappedServerFileName = "\"" + wrappedServerFileName;
            if (!wrappedServerFileName.endsWith("\""))
                wrappedServerFileName = wrappedServerFileName + "\"";

            // file specifier
            String fileName = "#" + wrappedServerFileName + "\0";

            byte[] byteFileName = new byte[Utf16Encoder.utf16Length(fileName, 0)];
            // Parameters present
            String cmdString;
            // When arguments are present they are cut so that, with their NUL, they fit within
            // maxCmdLineLength bytes; the truncation assumes two bytes per character. With a
            // maximum of 256, a longer string keeps 127 characters: 254 bytes plus a 2-byte NUL.
            // The calculation expects a maximum of at least 2: at 0, (0 - 2) / 2 is -1 and
            // substring throws.
            if (ClientUtil.isNullOrEmpty(cmdLineArgs))
                cmdString = "";
            else {
                cmdString = cmdLineArgs;
                // check for max command length
                if (Utf16Encoder.utf16Length(cmdString, 0) + 2 > maxCmdLineLength)
                    cmdString = cmdString.substring(0, (maxCmdLineLength - 2) / 2);
            }
            // Even empty arguments are sent as a lone NUL, so the command string is never
            // zero-length.
            cmdString = cmdString + "\0";
            byte[] byteCmdStrings = new byte[Utf16Encoder.utf16Length(cmdString, 0)];
            Utf16Encoder.writeUtf16(byteFileName, 0, fileName);
            Utf16Encoder.writeUtf16Chars(byteCmdStrings, 0, cmdString, byteCmdStrings.length);
            // Body offset of the command string: it follows the 12-byte fixed part and the encoded
            // file name. A 22-byte name gives an offset of 34.
            int offset = LAUNCH_REQUEST_LENGTH + byteFileName.length;
            int lengthOfCmdString = byteCmdStrings.length;

            ByteArrayOutputStream launchPacket = new ByteArrayOutputStream();
            // The header's uint16 counts the whole body: fixed part, file name and command string.
            // The 34-byte offset above with a 2-byte empty command gives 36.
            LittleEndianUtils.writeUInt16(launchPacket, offset + lengthOfCmdString);
            launchPacket.write(ICACC_LAUNCH_REQUEST);
            launchPacket.write(0);
            LittleEndianUtils.writeUInt16(launchPacket, LAUNCH_REQUEST_LENGTH);
            LittleEndianUtils.writeUInt16(launchPacket, offset);
            LittleEndianUtils.writeUInt16(launchPacket, 0);
            LittleEndianUtils.writeUInt16(launchPacket, 0);
            // default options
            LittleEndianUtils.writeUInt32(launchPacket, 0);
            launchPacket.write(byteFileName, 0, byteFileName.length);
            launchPacket.write(byteCmdStrings, 0, byteCmdStrings.length);
            byte[] launchRequest = launchPacket.toByteArray();
            vStream.writeBytes(launchRequest, 0, launchRequest.length);
            vStream.flush();
            // For a shared session, this write is the point at which response timing is recorded
            // and the session is marked as shared. Startup info is sent only if an EUEM client is
            // registered for this session's id.
            if (isShared) {
                LogFacade.logVerbose("EUEM", "euem shared ctl vc writelaunchrequest " + new Date().getTime());
                LaunchMetrics.getInstance().setResponseTime(System.currentTimeMillis());
                EuemInfo.scdEndTime = new Date().getTime();
                EuemInfo.isSharedSession = true;
                if (CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(getSessionInfo().getSessionId())) != null) {
                    CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(getSessionInfo().getSessionId())).prepareAndSendStartupInfoPacket();
                }
            } else {
                LogFacade.logVerbose("EUEM", "euemSession not shared in ctlvd " + new Date().getTime());
            }
            return true;
        } else
            return false;
    }

    /**
     * Parses the capability list of a bind request (fInitial true) or a bind commit (false). The
     * body starts with a uint16 offset to the first capability and a count byte. Each capability
     * has a uint16 type, a length byte and an unused byte, with data at +4. On the initial pass
     * each known capability is echoed with the client's values, and the reply is sent at the end.
     */
    private void readCapabilities(byte[] msg, boolean fInitial) throws IOException
    {
        LogFacade.logInfo(TAG,"CTL - reading capabilities "+ ((fInitial)? "(initial packet from server) ":"(final packet from server,caps to be used)"));
        int launchFlags = ICACC_LAUNCH_FLAGS_DEFAULT;
        ByteArrayOutputStream bindResponsePacket = new ByteArrayOutputStream();
        // Set before any validation, so even a packet that is too short enables launchApp.
        channelActive = true;
        int offset;
        int i;
        int pnpLevelElement;
        byte capabilityCount;
        byte initialProgramByte = 0;
        int capabilitiesProvided = 0;
        StringBuilder capLog = new StringBuilder("");

        // The three header bytes must be present before the offset and count are read.
        if (!hasBytes(msg, 0, 3))
        {
            LogFacade.logError(TAG, "CTL - capability packet too short");
            return;
        }

        // offset of the first capability
        offset = LittleEndianUtils.readUInt16At(msg, 0);

        // number of capabilities
        capabilityCount = msg[2];

        for(i=0; i<capabilityCount; i++)
        {
            if (!hasBytes(msg, offset, 4))
            {
                LogFacade.logError(TAG, "CTL - capability offset out of range: " + offset);
                break;
            }
            int type = LittleEndianUtils.readUInt16At(msg,offset);
            // The length is also a signed byte and is the only step between entries. A length of 0
            // makes every later iteration re-read the same capability.
            int length = msg[offset+2];
            int dataOffset = offset + 4;
            switch (type)
            {
                case ICACC_CAPABILITY_VERSION:
                    /*
                    Version capability
                   [0] USHORT     type = 1
                   [2] byte	     length
                   [3] byte	     unused = 0

                   [4] byte	     protocol version number

                   [5-7] byte	     reserved/unused = 0 */
                    if (!hasBytes(msg, dataOffset, 1))
                        break;
                    // Version reply: type, the server's length byte, 0, the client's version 1 and
                    // three zero bytes, 8 bytes in all.
                    long versionNumber = msg[dataOffset];
                    capLog.append(" versionNumber=").append(versionNumber);

                    if( fInitial == true )
                    {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket,type);

                        bindResponsePacket.write(length);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(ICACC_CURRENT_VERSION);
                        bindResponsePacket.write(0);
                        // reserved
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(0);
                        // reserved
                    }
                    break;

                case ICACC_CAPABILITY_ENCODING:
                    /*
                    Encoding capability layout
                        [0] USHORT     type = 2
                        [2] byte	     length
                        [3] byte	     unused = 0

                        [4] byte	     encoding
                    */
                    // ctl always answers with unicode
                    if (!hasBytes(msg, dataOffset, 1))
                        break;
                    // The server's encoding is only logged. The reply always offers Unicode,
                    // followed by three zero bytes and a zero uint32, 12 bytes in all.
                    byte encodingType = msg[dataOffset];
                    capLog.append(" encodingType=").append(encodingType);

                    if( fInitial == true )
                    {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket,type);

                        bindResponsePacket.write(length);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(ICACC_ENCODING_UNICODE);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(0);
                        // reserved
                        LittleEndianUtils.writeUInt32(bindResponsePacket, 0);
                    }
                    break;

                case ICACC_CAPABILITY_LAUNCH_PARAMETERS:
                    /*
                    Launch parameters capability
                        [0] USHORT     type = 3
                        [2] byte       length
                        [3] byte       unused = 0

                        [4] USHORT     maximum length of a command line/parameters string
                        [6] USHORT     client platform ID
                        length == 10
                        [8] USHORT     client launch flags */
                    if (!hasBytes(msg, dataOffset, 2))
                        break;
                    // A maximum of 0 leaves maxCmdLineLength unchanged and leaves the capability
                    // out of the reply and its count. The value is stored on both the bind request
                    // and the commit.
                    int maxCmdLineLen = LittleEndianUtils.readUInt16At(msg,dataOffset);
                    if( maxCmdLineLen != 0 ) {
                        // keep the length even
                        maxCmdLineLen &= ~0x01;
                        maxCmdLineLength = maxCmdLineLen;
                        capLog.append(" maxCmdLineLength="+maxCmdLineLength);

                        if( fInitial == true )
                        {
                            capabilitiesProvided++;
                            LittleEndianUtils.writeUInt16(bindResponsePacket,type);
                            // type
                            bindResponsePacket.write(length);
                            // length
                            bindResponsePacket.write(0);
                            LittleEndianUtils.writeUInt16(bindResponsePacket,maxCmdLineLength);
                            // max command line length
                            LittleEndianUtils.writeUInt16(bindResponsePacket,0);
                            // client platform id = none
                            if (length == GENERIC_PARAMETERS_CAP_LENGTH)
                                LittleEndianUtils.writeUInt16(bindResponsePacket,launchFlags);
                        }
                    }
                    break;

                case ICACC_CAPABILITY_INITIAL_PROGRAM:
                    /*
                    Initial program capability layout
                        [0] USHORT     type = 5
                        [2] byte       length
                        [3] byte       unused = 0

                        [4] byte       initial program support flags
                        [5-7] byte     reserved
                    */

                    if (!hasBytes(msg, dataOffset, 1))
                        break;
                    // Recorded from both passes; after the commit, a value of 1 allows the initial
                    // program to be launched below.
                    initialProgramByte = msg[dataOffset];
                    capLog.append(" initialProgramByte=").append(initialProgramByte);

                    if (fInitial == true) {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket, type);
                        // type
                        bindResponsePacket.write(length);
                        // length
                        bindResponsePacket.write(0);
                        // The client claims initial-program support only when a long command line
                        // is configured, so initialize must run before the bind request.
                        bindResponsePacket.write((!ClientUtil.isNullOrEmpty(longCommandLine)) ? 1 : 0);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(0);
                        bindResponsePacket.write(0);
                    }
                    break;

                case ICACC_CAPABILITY_PNP:
                    /*
                    Plug and Play capability layout
                        [0] USHORT     type = 7
                        [2] byte       length
                        [3] byte       unused = 0

                        [4]            PNP Context Level
                           0x02 DCDM level
    				*/
                    if (!hasBytes(msg, dataOffset, 4))
                        break;
                    pnpLevelElement = LittleEndianUtils.readInt32At(msg,dataOffset);
                    capLog.append(" pnpLevel=" + pnpLevelElement);

                    if (fInitial == true) {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket, type);
                        // type
                        bindResponsePacket.write(length);
                        // length
                        bindResponsePacket.write(0);
                        // Any server level of 2 or above is answered with the DCDM level; anything
                        // lower is answered with 0.
                        LittleEndianUtils.writeUInt32(bindResponsePacket, pnpLevelElement >= 2 ? ICACC_PNP_LEVEL_DCDM : 0);
                    }
                    break;

                case ICACC_CAPABILITY_SFTA:
                /*
                SFTA capability whether client can do SFTA
                    [0] USHORT     type = 6
                    [2] byte       length
                    [3] byte       unused = 0

                    [4]            SFTA level that the client can support
                        0x01 URL redirection
                    */
                    if (!hasBytes(msg, dataOffset, 4))
                        break;
                    int sftaLevel = LittleEndianUtils.readInt32At(msg,dataOffset);
                    capLog.append(" sftaLevel=" + sftaLevel);

                    if (fInitial == true) {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket, type);
                        // type
                        bindResponsePacket.write(length);
                        // length
                        bindResponsePacket.write(0);
                        // URL redirection is granted only if the profile enables it and the server
                        // offers exactly level 1; otherwise the reply carries 0.
                        LittleEndianUtils.writeUInt32(bindResponsePacket, (canDoSFTA == true) && (sftaLevel == ICACC_SFTA_URL) ? ICACC_SFTA_URL : 0);
                    }
                    break;

                case ICACC_CAPABILITY_SESSION_EVENT:
                /*
                Session Event reporting
                    [0] USHORT     type = 10
                    [2] byte       length
                    [3] byte       unused = 0
                */
                    capLog.append(" ICACC_CAPABILITY_SESSION_EVENT");

                    if (fInitial == true) {
                        capabilitiesProvided++;
                        LittleEndianUtils.writeUInt16(bindResponsePacket, type);
                        // type
                        bindResponsePacket.write(length);
                        // length
                        bindResponsePacket.write(0);
                    }
                    break;

                default:
                    break;
            }
            // Unknown types still advance by their length byte, so later capabilities remain
            // reachable.
            offset += length;
        }
        LogFacade.logInfo(TAG, String.format("CTL - Capabilities processed: %s", capLog.toString()));

        // The bind request is answered at once and the commit sends nothing. On the commit, the
        // initial program is launched with the long command line only when the server flagged
        // initial-program support, a bind response was already sent and a program name is
        // configured.
        if (fInitial == true) {
            sendBindResponsePacket(capabilitiesProvided, bindResponsePacket.toByteArray());
            hasCommitted = true;
        } else if ((initialProgramByte == 1) && (hasCommitted) && (!ClientUtil.isNullOrEmpty(initialProgram))) {
            LogFacade.logVerbose(TAG, "launchapp called from ctl  not shared session");
            // The driver passes itself as the callback, and its appLaunchStatus ignores the
            // result.
            launchApp(initialProgram, longCommandLine, this, false);
        }
    }

    /**
     * capsLength holds the encoded capability bytes, not a length. The header's uint16 is 4 plus
     * their size, so two 8-byte capabilities give 20. The fixed part repeats 4, then the count
     * byte and a pad byte.
     */
    private void sendBindResponsePacket(int capabilityCount, byte[] capsLength) throws IOException
    {
        int bytesCount = capsLength.length;
        //Init the response message
        ByteArrayOutputStream bindResponseData = new ByteArrayOutputStream();
        //Constant packet length
        int bind_response_length = BIND_RESPONSE_LENGTH;

        LittleEndianUtils.writeUInt16(bindResponseData,bind_response_length + bytesCount);
        // data length
        bindResponseData.write(ICACC_BIND_RESPONSE);
        bindResponseData.write(0);
        LittleEndianUtils.writeUInt16(bindResponseData,bind_response_length);
        // constant length
        bindResponseData.write(capabilityCount);
        // Number of cap
        bindResponseData.write(0);
        // pad byte
        bindResponseData.write(capsLength,0, capsLength.length);
        byte[] bindResponsePacket = bindResponseData.toByteArray();
        vStream.writeBytes(bindResponsePacket, 0, bindResponsePacket.length);
        vStream.flush();
    }

    /**
     * Returns false only if the channel is not active yet or the write throws. A name without the
     * # prefix sends nothing and pushes no callback, yet still returns true while the channel is
     * active.
     */
    @Override
    public synchronized boolean launchApp(String appPathOrProgram, String commandLineArgs, AppLaunchInfo callback, boolean isSharedSession)
    {
        if(channelActive)
        {
            /* add request to app launch queue */
            try
            {
                if (writeLaunchRequest(appPathOrProgram, commandLineArgs, isSharedSession))
                    launchCallbacks.push(callback);
            }
            catch (IOException e)
            {
                return false;
            }
        }
        return channelActive;
    }

    /**
     * Receives results for launches this driver starts itself from the initial program; they are
     * dropped.
     */
    @Override
    public void appLaunchStatus(int launchStatus)
    {
        // do nothing here
    }

    // Control Virtual Driver Constructor
    public CTLVirtualDriver()
    {
        super(CTL_MODULE_PARAMETERS);
    }

    /**
     * Sets only this class's reference; unlike setStack, it does not pass the stack to the base
     * class.
     */
    public void setTestingICAStack(SessionStack stack)
    {
        this.stack = stack;
    }

    @Override
    protected void driverStart()
    {
        LogFacade.logInfo(TAG, "CTLVirtualDriver starting: Preparing resources and setting up the virtual channel...");
    }

    @Override
    protected void driverShutdown()
    {
        // Empties the callback stack and reports the fixed status 6 to every non-null pending
        // callback, so none is left waiting once the channel closes.
        while (!launchCallbacks.empty())
        {
            AppLaunchInfo callback = (AppLaunchInfo) launchCallbacks.pop();
            if (callback != null)
                callback.appLaunchStatus(6);

        }
        LogFacade.logInfo(TAG,"CTLVirtualDriver shutdown: Releasing resources and cleaning up virtual channel...");
    }


    @Override
    public int getAppLauncherPriority()
    {
        // Fixed priority value reported to whatever chooses among app launchers.
        return 1;
    }

    /**
     * This channel adds nothing to the init response.
     */
    @Override
    public void addInitResponseData(PatchableOutputStream initData)
    {
    }

    @Override
    public final void initialize(Profile profile)
    {
        // Reads the profile values that shape capability replies and launches. A LongCommandLine
        // extra on the connection's intent replaces the profile's long command line. It goes
        // through the cloud-file conversion when it contains /externalfile:, and through the
        // client-drive conversion otherwise.
        canDoSFTA = Profile.ProfileValues.getBoolean(profile,"CREnabled",false);
        initialProgram = profile.getProperty("InitialProgram");
        sessionSharingkey = profile.getProperty("SessionSharingKey");
        longCommandLine = ProfileSettings.longCommandLine(profile);
        Intent intent  = getSessionInfo().getConnection().getIntent();

        if (intent.hasExtra("LongCommandLine")){
            String cmdLine = intent.getStringExtra("LongCommandLine");
            if (cmdLine.contains("/externalfile:")) {
                longCommandLine = convertToGDrivePath(cmdLine);
            } else {
                longCommandLine = convertToCDMFPath(cmdLine);
            }
        }

        // The singleton must be fetched before attaching, because attachListener is called on this
        // field.
        initializeMediaStorageInstance();
        mediaStorageManager.attachListener(this);

    }

    private void initializeMediaStorageInstance()
    {
        mediaStorageManager = MediaStorageManager.getInstance();
    }

    /* This function handles the sdcard attach event
     * Put a Thread for detecting sdcard attach,
     * because this might take time for attach sdcard & Android doesn't allow it in UI thread
     * */
    @Override
    public void onMediaStorageAttachEvent()
    {
        // Detect media storage only if current activity in focus
        if(!isCurrentActivityInFocus())
            return;
        // Storage attach is handled only while the activity has focus. On a Chromebook, mapping
        // runs on a new thread because updateMountedDriveInfo can wait many seconds for the
        // volume. Other devices only show a toast and map nothing.
        if(PlatformUtils.isChromebook())
        {
            Thread aMountThread = new Thread(() -> updateMountedDriveInfo());
            aMountThread.start();
        }
        else
        {  // CDm on tablets is not supported
            int message = ResourceIds.INF_TABLET_SD_CARD_MOUNTED;
            SessionManagerUtil.makeToast(stack.getContext(), message, 0, getSessionInfo().isReady())
                    .show();
        }
    }
    /* This function handles the sdcard detach event.
     * */
    @Override
    public void onMediaStorageDetachEvent(final String path)
    {
        // Only Chromebooks unmap on detach; the path is handed to a worker thread, and other
        // devices do nothing.
        if (PlatformUtils.isChromebook())
        {
            final String finalPath = path;
            Thread mThread = new Thread(() -> removeVolumeInfo(finalPath));
            mThread.start();
        }
    }

    /* This function is called during connection establishment
     * to map the storage devices that are already attached.
     * */
    private void mapAttachedStorageDevices()
    {
        // Reads three semicolon-separated lists from the session settings and pairs them by index.
        // A missing key throws JSONException, which is logged. The second and third lists need at
        // least as many entries as the first: a shorter one throws ArrayIndexOutOfBoundsException,
        // which the catch does not cover. For example, "a;b" yields two paths, and each needs a
        // state and a name.
        JSONObject mountedDrivesInfo = getSessionInfo().getSettings();
        if(PlatformUtils.isChromebook())
        {
            try {
                if ((mountedDrivesInfo != null) && (mountedDrivesInfo.length() != 0)) {
                    String filePaths = (mountedDrivesInfo.get("MountedDriveFilePaths")).toString();
                    String[] mountedDrivesPathArray = filePaths.split(";");
                    filePaths = (mountedDrivesInfo.get("MountedDriveSdCardStates")).toString();
                    String[] mountedDrivesStateArray = filePaths.split(";");
                    filePaths = (mountedDrivesInfo.get("MountedDriveVolumeNames")).toString();
                    String[] mountedDriveVolumeNameArray = filePaths.split(";");

                    int sdCardLetter;
                    for (int i = 0; i < mountedDrivesPathArray.length; i++) {
                            sdCardLetter = stack.updateDriveMapping(mountedDrivesPathArray[i], mountedDrivesStateArray[i], mountedDriveVolumeNameArray[i]);
                        // A positive drive letter from the stack means a mapping was made, so the
                        // stack is asked to send a PnP event for it.
                        if (sdCardLetter > 0) {
                            stack.sendPnpEventLow(sdCardLetter);
                            if(!isSent_staticCdm) {
                                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Use_of_external_mass_storage", "Static");
                                isSent_staticCdm = true;
                            }
                        }
                    }
                }
            }
            catch (JSONException | IOException e) {
                LogFacade.logError(TAG, "Exception while initializing CDM VC : " + e.getMessage());
            }
        }
    }

    /**
     * Lowers the mounted-drive count before unmapping, which keeps it in step with the count
     * updateMountedDriveInfo compares against. Both methods are synchronized on the driver, so an
     * unmap cannot run during a scan. A PnP event is sent only when a letter was freed.
     */
    private synchronized void removeVolumeInfo(final String path)
    {
        try {
            final int currentMountedDrivesCount = (getSessionInfo().getMountedDrivesCount()) - 1;
            getSessionInfo().setMountedDrivesCount(currentMountedDrivesCount);
            int sdCardLetter = stack.removeDriveMapping(path);
            if (sdCardLetter > 0) {
                stack.sendPnpEventHigh(sdCardLetter);
            }
            // The dynamic analytics event is tracked on the first detach, whether or not a mapping
            // was removed.
            if (!isSent_dynamicCdm) {
                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Use_of_external_mass_storage", "Dynamic");
                isSent_dynamicCdm = true;
            }
        }
        catch (IOException e){
            LogFacade.logError(TAG, "Exception while removing the mass storage device(CDM)" + e);
        }
    }

    /**
     * Synchronized on the driver and keeps its monitor while waiting, so launchApp,
     * handleLaunchResponse and removeVolumeInfo on this instance wait until it returns. It first
     * waits up to 20 s, in 1-s steps, for the volume count to exceed the stored count. Then, with
     * a separate 20-s budget, it waits on any volume still in the "checking" state.
     */
    private synchronized void updateMountedDriveInfo()
    {
        StorageManager storageManager = (StorageManager) stack.getContext().getSystemService(Context.STORAGE_SERVICE);

        DriveStatusMonitor driveStatus = new DriveStatusMonitor();
        int timeout = 20000;
        try
        {
            //If a new storage volume is attached, checking its state and timeout if the volume remains in checking state and timeout occurs update the mounted drives information
            int timeToWaitVolume = timeout;
            while (storageManager.getStorageVolumes().size() <= getSessionInfo().getMountedDrivesCount() && timeToWaitVolume>0)
            {
                driveStatus.waitOneSecond();
                timeToWaitVolume -= 1000;
            }
            List<StorageVolume> volumeList = storageManager.getStorageVolumes();
            if(volumeList.size() > getSessionInfo().getMountedDrivesCount()) {
                for (int i = 0; i < volumeList.size(); i++)
                {
                    // Decrementing i re-examines the same volume after each one-second wait until
                    // it leaves "checking" or the shared 20-s budget runs out. Once the budget is
                    // spent, the loop moves on.
                    if ((storageManager.getStorageVolumes().get(i).getState().equalsIgnoreCase("checking")) && timeout > 0) {
                        driveStatus.waitOneSecond();
                        timeout -= 1000;
                        i--;
                    }
                }
                volumeList = storageManager.getStorageVolumes();
                // The new count is stored before mapping, so the next attach event waits for a
                // volume beyond these.
                getSessionInfo().setMountedDrivesCount(volumeList.size());
                int sdCardLetter;
                for (int i = 0; i < volumeList.size(); i++) {
                    StorageVolume storageVolume = volumeList.get(i);
                    if(!storageVolume.getState().equalsIgnoreCase("checking")) {
                    // StorageVolume's getPath is called by reflection. Any failure here, like
                    // other exceptions in this method, ends the scan and is logged by the catch
                    // below.
                    String path = (String) storageVolume.getClass().getMethod("getPath").invoke(storageVolume);
                    String storageState = storageVolume.getState();
                    String volumeName = storageVolume.getDescription(stack.getContext());

                        sdCardLetter = stack.updateDriveMapping(path, storageState, volumeName);
                        if (sdCardLetter > 0) {
                            stack.sendPnpEventLow(sdCardLetter);
                            if (!isSent_dynamicCdm) {
                                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Use_of_external_mass_storage", "Dynamic");
                                isSent_dynamicCdm = true;
                            }
                        }
                        // The access intent is requested only at access level 3, or at level 1 on
                        // a non-ARC device; the result comes back under request code 7000.
                        if ((!PlatformUtils.isArcDevice(stack.getContext()) && (CDMVirtualDriver.getSdcardAccessLevel() == 1))
                                || (CDMVirtualDriver.getSdcardAccessLevel() == 3)) {
                            Intent intent = storageVolume.createAccessIntent(null);
                            if (intent != null) {
                                LogFacade.logInfo("ActivityTest", "ActivityTest: CTLVirtualDriver");
                                ActivityForResultInterface.launchForResult(intent, 7000, getSessionInfo());
                         }
                     }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogFacade.logError(TAG, "Exception while adding the mass storage device(CDM)" + e);
        }
    }

    /**
     * Provides one-second pauses for updateMountedDriveInfo. The loop recomputes the remaining
     * time, so an early return from wait does not shorten the pause. InterruptedException reaches
     * the caller's general catch.
     */
    class DriveStatusMonitor {
        public void waitOneSecond() throws InterruptedException {
            synchronized(this) {
                long targetTime = System.currentTimeMillis() + 1000;
                long currentTime;
                while((currentTime = System.currentTimeMillis()) < targetTime) {
                    wait(targetTime - currentTime);
                }
            }
        }
    }

    /**
     * Cuts everything up to and including the first occurrence of the external storage root, turns
     * slashes into backslashes and adds the client-drive prefix. With a root of
     * /storage/emulated/0, /storage/emulated/0/Docs/a.txt becomes \\Client\C$\Docs\a.txt. A path
     * that does not contain the root is converted whole.
     */
    private String convertToCDMFPath(String path) {
        String outPath = "";
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        int index = path.indexOf(rootPath);
        String SDCardPath = (index != -1) ? path.substring(index + rootPath.length()) : path;
        outPath = CDM_FILEPATH + SDCardPath.replace('/', '\\');
            return outPath ;
    }

    /**
     * Keeps the part of the path from /root onward, preceded by the quoted word
     * FileOnCloudStorage, a space, a quote and 0+. A path without /root gives an empty string,
     * which initialize stores as the long command line.
     */
    private String convertToGDrivePath (String path) {
        int index = path.indexOf("/root");
        return (index != -1) ? "\"FileOnCloudStorage\" " + "\"0+" + path.substring(index) : "";
    }


    /**
     * Each packet starts with a uint16 body length, a type byte and an unused byte. The whole body
     * is read before dispatching, so a handler that returns early or an unknown type still leaves
     * the stream at the next packet.
     */
    @Override
    protected final void processCommand() throws IOException
    {
            // packet length
            int packetLength = vStream.readUInt2();
            //message type
            byte msgType = vStream.readByte();
            // unused byte
            vStream.readByte();

            // read the packet body
            byte msg[] = new byte[packetLength];

            vStream.readBytes(msg, 0, packetLength);
            switch (msgType)
            {
                case ICACC_BIND_REQUEST:
                    readCapabilities(msg, true);
                    break;

                case ICACC_BIND_COMMIT:
                    readCapabilities(msg, false);
                    // Storage mapping follows the commit's capability pass, after any
                    // initial-program launch request has been written.
                    mapAttachedStorageDevices();
                    break;

                case ICACC_LAUNCH_RESPONSE:
                    handleLaunchResponse(msg);
                    break;

                case ICACC_SFTA_URL_LAUNCH_REQUEST:
                    handleSFTA(msg);
                    break;

                case ICACC_PNP_EVENT_REQUEST:
                    handlePnpEventRequest(msg);
                    break;

                case ICACC_PNP_EVENT_RESPONSE:
                    handlePnpEventResponse(msg);
                    break;

                case ICACC_SESSION_EVENT:
                    handleSessionEvent(msg);
                    break;

                default:
                    // Unknown types are only logged; their body has already been consumed.
                    LogFacade.logError(TAG, String.format("Control Virtual Channel received an unknown command: 0x%s. Please verify the command implementation.", ClientUtil.toHexByte(msgType)));
                    break;
            } //switch


    }

    /**
     * Sends a 64-byte packet: a header giving the body length as 60, the PnP request type and a
     * pad byte, followed by the 20-byte request data and the 40-byte device element. Each call
     * uses up one sequence number.
     */
    public void sendPnpEventRequest(int pnpType, int flag) throws IOException
    {
        ByteArrayOutputStream pnpEventData = new ByteArrayOutputStream();
        LittleEndianUtils.writeUInt16(pnpEventData,PNP_EVENT_REQUEST_DATA_LENGTH + CTXPNP_DEVICE_INTERFACE_LENGTH + CTXPNP_ELEMENT_HEADER_LENGTH);
        pnpEventData.write(ICACC_PNP_EVENT_REQUEST);
        pnpEventData.write(0);
        pnpEventData.write(writePnpEventReqData(pnpType,flag).toByteArray());
        pnpEventData.write(writePnpDeviceElement().toByteArray());
        byte[] pnpEventRequest = pnpEventData.toByteArray();
        vStream.writeBytes(pnpEventRequest, 0, pnpEventRequest.length);
        vStream.flush();
    }

    @Override
    public void setStack(SessionStack stack)
    {
        // Both the base class and this class keep the stack; the local copy supplies the context
        // and drive mapping.
        super.setStack(stack);
        this.stack = stack;
    }
}
