/*
 * Serves the IME virtual channel: processCommand reads a header from vStream and dispatches bind
 * requests, bind commits and diagnostic requests. A bind request is answered with the accepted
 * capabilities. A bind commit pushes the device's keyboard locale and layout, plus three
 * compartment packets for the zh-CN, ja-JP and ko-KR tags. A diagnostic request is answered with
 * JSON about keyboard and profile settings, split into chunks. Every outgoing packet starts with a
 * 4-byte header: a 2-byte little-endian length, a command id byte and a zero byte. initialize
 * supplies the profile, and setContext supplies the input method manager and resources.
 */
package com.pelvaro.client.module.vd.ime;

import android.content.Context;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ImeVirtualDriver extends VirtualDriver {
    private static final String TAG = "ImeVirtualDriver";

    private static final int CTXIME_PACKET_BIND_REQUEST = 1;
    private static final int CTXIME_PACKET_BIND_RESPONSE = 2;
    private static final int CTXIME_PACKET_BIND_COMMIT = 3;
    private static final int CTXIME_PACKET_KBDLAYOUT = 4;
    private static final int CTXIME_PACKET_KBDOPENCLOSE = 18;       //0x12
    private static final int CTXIME_PACKET_INPUTMODECONVERSION = 19;//0x13
    private static final int CTXIME_PACKET_INPUTMODESENTENCE = 20;   // 0x14
    private static final int CTXIME_PACKET_CLIENTDIAGNOSTICDATA_REQUEST = 29;
    private static final int CTXIME_PACKET_CLIENTDIAGNOSTICDATA_RESPONSE = 30;
    /**
     * Size of the outer packet header: 2-byte length, command id byte and a zero byte.
     */
    private static final int LENGTH_OF_HEADER = 4;
    private static final int MIN_CTXIME_VERSION = 2;
    private static final int CURRENT_CTXIME_VERSION = 2;
    private static final int CTXIME_CAPID_KBDLAYOUT = 1;
    private static final int CTXIME_CAPID_CLIENTIME = 2;
    private static final int CTXIME_CAPID_KBDLAYOUTLIST = 3;
    private static final int CTXIME_CAPID_CLIENTDIAGNOSTICDATA = 4;
    private static final int CTXIME_KBD_PLT_ANDROID = 4;
    private static final int PACKET_BIND_COMMAND_LEN = 8;
    private static final int PACKET_COMPARTMENT_COMMAND_LEN = 8;
    private static final int PACKET_KBD_SYNC_COMMAND_LEN = 16;
    private static final int CTXIME_CAP_SIZE = 4;
    /**
     * Largest chunk, in Java chars, carried by one diagnostic response packet.
     */
    private static final int MAX_CLIENT_DATA_LENGTH = 1000;
    /**
     * Channel parameters handed to the base class by the constructor; the same object serves every
     * instance.
     */
    private static VirtualDriverParameters IME_MODULE_PARAMETERS = new VirtualDriverParameters("Citrix IME virtual channel",
            1, 1, "CTXIME ",
            8192, 1,
            0);

    /**
     * Set once a bind commit arrives.
     */
    private boolean m_keyboardLayoutSyncEnabled = false;
    /**
     * Profile given to initialize; its keyboard sync flag gates two bind capabilities, and its
     * settings feed the diagnostic JSON.
     */
    private Profile mProfile;
    /**
     * Obtained in setContext; while it is null, the no-argument sync sends nothing.
     */
    protected InputMethodManager m_inputManager;
    private Context mContext;


    /**
     * Derives both strings from the current input method subtype's locale. The layout string is
     * the LCID as eight zero-padded lowercase hex digits: an LCID of 0x41a gives "41a", which is
     * padded to "0000041a".
     */
    public void syncKeyboardLayoutToServer() {
        if (m_inputManager != null) {
            String language = m_inputManager.getCurrentInputMethodSubtype().getLocale();

            int lcid = ClientUtil.lcidForLanguage(language);
            String newKeyboardLocale = ClientUtil.localeToTag(language);
            String newKeyboardLayout = String.format("%8s", Integer.toHexString(lcid)).replace(' ', '0');

            syncKeyboardLayoutToServer(newKeyboardLayout, newKeyboardLocale);
        }
    }

    /**
     * Sends one KBDLAYOUT packet, and nothing at all when the channel stream is absent; any
     * failure is logged rather than thrown. Both strings travel as UTF-16LE, with lengths given in
     * characters and offsets given in bytes from the start of the packet.
     */
    public void syncKeyboardLayoutToServer(String keyboardLayout, String keyboardLocale) {
        try {
            if (vStream == null)
                return;

            byte[] keyboardLayoutBytes = null;
            byte[] keyboardLocaleBytes = null;
            try {
                keyboardLayoutBytes = keyboardLayout.getBytes("UTF-16LE");
                keyboardLocaleBytes = keyboardLocale.getBytes("UTF-16LE");
            } catch (Exception e) {
                LogFacade.logDebug(TAG, "Failed to convert keyboard layout to UTF-16LE:" + e.getMessage());
            }
            // The 16 fixed bytes are the 4-byte header, the platform id, two reserved bytes, four
            // 2-byte offset and length fields, and one reserved byte. For locale "zh-CN" (10
            // bytes) and layout "0000041a" (16 bytes) the total is 42.
            int packetLengh = PACKET_KBD_SYNC_COMMAND_LEN + keyboardLayoutBytes.length + keyboardLocaleBytes.length;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            LittleEndianUtils.writeInt16(data, packetLengh);
            data.write(CTXIME_PACKET_KBDLAYOUT);
            data.write((byte) 0);

            data.write(CTXIME_KBD_PLT_ANDROID); //Platform ID

            data.write((byte) 0); //Reserved
            data.write((byte) 0); //Reserved

            // Locale text begins right after the fixed part, so in the example above it starts at
            // 16 with length 5, and the layout starts at 26 with length 8.
            LittleEndianUtils.writeInt16(data, PACKET_KBD_SYNC_COMMAND_LEN);  //Offset of locale name
            LittleEndianUtils.writeInt16(data, (keyboardLocaleBytes.length / 2)); //Length of locale name
            LittleEndianUtils.writeInt16(data, (PACKET_KBD_SYNC_COMMAND_LEN + keyboardLocaleBytes.length)); //Offset of clayout name
            LittleEndianUtils.writeInt16(data, (keyboardLayoutBytes.length / 2));      //Length of clayout name

            data.write((byte) 0); //Reserved
            data.write(keyboardLocaleBytes, 0, keyboardLocaleBytes.length); //append locale name (UTF-16LE)
            data.write(keyboardLayoutBytes, 0, keyboardLayoutBytes.length); //append clayout name (UTF-16LE)

            byte[] command = data.toByteArray();
            vStream.writeBytes(command, 0, command.length);
            vStream.flush();

            //For Chinese/Japanese/Korean keyboard sync, need to send compartment values
            if (keyboardLocale.equals("zh-CN") || keyboardLocale.equals("ja-JP") || keyboardLocale.equals("ko-KR")) {
                SendCompartmentValuesToServer();
            }

        } catch (Exception e) {
            LogFacade.logError(TAG, "Failed to sync keyboard layout to VDA:" + e.getMessage());
        }
    }

    public ImeVirtualDriver() {
        super(IME_MODULE_PARAMETERS);
    }

    //window compartment
    private void SendCompartmentCommand(int compartmentGuid, int compartmentValue) {
        // Writes an 8-byte packet: the 2-byte length, the compartment id in the command byte, a
        // flags byte, then two 2-byte fields. Each field keeps only one byte of its half of the
        // value, so 0x00030001 gives low 1 and high 3.
        if (vStream == null) {
            return;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LittleEndianUtils.writeInt16(data, PACKET_COMPARTMENT_COMMAND_LEN);
        data.write(compartmentGuid);
        data.write((byte) 0); //Flags

        LittleEndianUtils.writeInt16(data, (compartmentValue & 0xFF));  // Low

        LittleEndianUtils.writeInt16(data, ((compartmentValue >> 16) & 0xFF));  // High

        byte[] command = data.toByteArray();
        vStream.writeBytes(command, 0, command.length);
        vStream.flush();
    }

    /**
     * Sends open/close, conversion and sentence mode packets in that order, each with value 0.
     */
    private void SendCompartmentValuesToServer() {
        SendCompartmentCommand(CTXIME_PACKET_KBDOPENCLOSE, 0);
        SendCompartmentCommand(CTXIME_PACKET_INPUTMODECONVERSION, 0);
        SendCompartmentCommand(CTXIME_PACKET_INPUTMODESENTENCE, 0);
    }

    @Override
    protected void driverShutdown() {
        LogFacade.logInfo(TAG, "ImeVirtualDriver shutdown: Releasing input method resources and finalizing keyboard layout synchronization.");
    }

    @Override
    protected void driverStart() {
        LogFacade.logInfo(TAG, "ImeVirtualDriver starting: Initializing input method manager and preparing for keyboard layout synchronization.");
    }


    @Override
    public void initialize(Profile profile) throws ModuleException {
        // Only stores the profile; it is read later, when a bind request or diagnostic request
        // arrives.
        mProfile = profile;
    }

    @Override
    protected final void processCommand() throws Exception {
        // The header is consumed first, and each handler then reads its own payload from the same
        // stream. Only three command ids are handled; any other is logged.
        ImeCommandHeader header = ImeCommandHeader.createFromStream(vStream);
        switch (header.getCommandId()) {
            case CTXIME_PACKET_BIND_REQUEST:
                processBindRequestCommand();
                break;

            case CTXIME_PACKET_BIND_COMMIT:
                processBindCommitCommand();
                break;

            case CTXIME_PACKET_CLIENTDIAGNOSTICDATA_REQUEST:
                // The 4-byte request id is echoed back as the chunk id of every response packet
                // for this request.
                int requestId = vStream.readInt4();
                processClientDiagnosticDataRequest(requestId);
                break;

            default:
                LogFacade.logError(TAG,
                        String.format("processCommand: Received an invalid command ID (%d). Command processing aborted.",
                                header.getCommandId()));
        }
    }

    /**
     * Needs setContext to have run, since it reads the input method manager and resources. Any
     * exception, including a missing context, is logged and yields an empty string, which is then
     * sent as a single empty chunk flagged last. Booleans are stored as the strings "true" and
     * "false".
     */
    private String prepareClientDiagnosticData() {
        try {
            String keyboardLocale;
            int lcid;
            String keyboardLayout;

            InputMethodSubtype currentInputMethodSubtype = m_inputManager.getCurrentInputMethodSubtype();
            String language = currentInputMethodSubtype.getLocale();
            lcid = ClientUtil.lcidForLanguage(language);
            keyboardLocale = ClientUtil.localeToTag(language);
            keyboardLayout = String.format("%8s", Integer.toHexString(lcid)).replace(' ', '0');

            JSONObject clientDiagnosticDataJsonObj = new JSONObject();
            clientDiagnosticDataJsonObj.put("Version", 1);

            JSONObject configurationJsonObj = new JSONObject();
            JSONObject osInfoJsonObj = new JSONObject();
            osInfoJsonObj.put("Platform", "Android");
            configurationJsonObj.put("OsInfo", osInfoJsonObj);
            clientDiagnosticDataJsonObj.put("Configuration", configurationJsonObj);

            JSONObject currentSettingJsonObj = new JSONObject();
            JSONObject keyboardLayoutJsonObj = new JSONObject();
            keyboardLayoutJsonObj.put("Locale", keyboardLocale);
            keyboardLayoutJsonObj.put("Layout", keyboardLayout);
            currentSettingJsonObj.put("KeyboardLayout", keyboardLayoutJsonObj);
            currentSettingJsonObj.put("IsClientKeyboardLocaleSupported", new Boolean(ClientUtil.isKnownLocale(language)).toString());

            Configuration configuration = mContext.getResources().getConfiguration();
            // A physical keyboard counts only when the device reports keys and the hard keyboard
            // is not hidden.
            boolean isPhysicalKeyboardAvailable = (configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
            // Uses prefix matching, unlike the exact tag match that triggers compartment packets.
            boolean isCJK = (keyboardLocale.startsWith("zh") || keyboardLocale.startsWith("ja") || keyboardLocale.startsWith("ko"));
            currentSettingJsonObj.put("IsPhysicalKeyboardAvailable", new Boolean(isPhysicalKeyboardAvailable).toString());
            currentSettingJsonObj.put("IsCJK", new Boolean(isCJK).toString());
            currentSettingJsonObj.put("IMSLocale", language);
            currentSettingJsonObj.put("IMSLanguageTag", currentInputMethodSubtype.getLanguageTag());

            boolean predictiveText = Profile.ProfileValues.getBoolean2(mProfile, ICAProfile.predictiveTextKey, false);
            boolean isExtKeyboardEnabled = Profile.ProfileValues.getBoolean2(mProfile, ICAProfile.isExtendedKeyboardEnabledKey, false);
            boolean keyboardSync = Profile.ProfileValues.getBoolean2(mProfile, ICAProfile.keyboardSyncKey, false);
            boolean allowSoftKeyboard = SessionManager.getInstance().getPreferences("HDX").getBoolean("allowSoftKeyboard", false);
            // A stored input mode of 0 reports "Unicode"; any other value reports "Scancode".
            String inputMode = Profile.ProfileValues.getInt(mProfile, ICAProfile.inputModeKey, 10, 0) == 0 ? "Unicode" : "Scancode";
            currentSettingJsonObj.put("PredictiveText", new Boolean(predictiveText).toString());
            currentSettingJsonObj.put("IsExtendedKeyboardEnabled", new Boolean(isExtKeyboardEnabled).toString());
            currentSettingJsonObj.put("KeyboardSync", new Boolean(keyboardSync).toString());
            currentSettingJsonObj.put("AllowSoftKeyboard", new Boolean(allowSoftKeyboard).toString());
            currentSettingJsonObj.put("InputMode", inputMode);



            clientDiagnosticDataJsonObj.put("CurrentSetting", currentSettingJsonObj);

            return clientDiagnosticDataJsonObj.toString();
        } catch (Exception e) {
            LogFacade.logDebug(TAG, "PrepareClientDiagnosticDataResponse error:" + e.getMessage());
        }
        return "";
    }

    private void processBindCommitCommand() {
        // Bind commit is the point at which the current layout is first pushed to the server.
        m_keyboardLayoutSyncEnabled = true;
        syncKeyboardLayoutToServer();
    }

    /**
     * Reads the version, skips the 2-byte length and reads the capability count. When the version
     * is below MIN_CTXIME_VERSION, the capabilities are left unread and no response is sent.
     */
    private void processBindRequestCommand() {
        ArrayList<Integer> capabilities = new ArrayList<Integer>();
        try {
            int version = vStream.readByte();
            vStream.skipBytes(2); // Skip length
            int caps = vStream.readByte();
            // Keyboard sync in the profile gates the client IME and keyboard layout capabilities;
            // diagnostic data is accepted regardless.
            final boolean keyboardSync = Profile.ProfileValues.getBoolean2(mProfile, ICAProfile.keyboardSyncKey, false);
            if (version >= MIN_CTXIME_VERSION) {
                for (int i = 0; i < caps; i++) {
                    // Each capability starts with a 4-byte prefix: a 2-byte length, an id byte and
                    // a flags byte.
                    int capLength = vStream.readInt2();
                    int id = vStream.readByte();

                    vStream.skipBytes(1);    //skip flags;

                    switch (id) {
                        case CTXIME_CAPID_CLIENTIME:
                            if (keyboardSync)
                                capabilities.add(CTXIME_CAPID_CLIENTIME);
                            break;
                        case CTXIME_CAPID_KBDLAYOUT:
                            if (keyboardSync)
                                capabilities.add(CTXIME_CAPID_KBDLAYOUT);
                            break;
                        case CTXIME_CAPID_CLIENTDIAGNOSTICDATA:
                            capabilities.add(CTXIME_CAPID_CLIENTDIAGNOSTICDATA);
                            break;
                        // Unknown ids, including the layout list capability, are logged and
                        // skipped.
                        default:
                            LogFacade.logDebug(TAG, String.format("ProcessBindRequestCommand: unsupported capability id (%d)", id));
                            break;
                    }
                    // Skips whatever the capability carries beyond its 4-byte prefix, which keeps
                    // the stream aligned on the next capability; a length of 6 skips 2 bytes.
                    vStream.skipBytes(capLength - CTXIME_CAP_SIZE);
                }
                LogFacade.logInfo(TAG, String.format("processBindRequestCommand: negotiated capabilities: %s", capabilities));
                sendBindResponsePacketToServer(capabilities);
            }
        } catch (Exception e) {
            LogFacade.logError(TAG, "ProcessBindRequestCommand error:" + e.getMessage());
        }
    }

    private void processClientDiagnosticDataRequest(int requestId) {
        String diagnosticData = prepareClientDiagnosticData();
        sendClientDiagnosticDataResponse(diagnosticData, requestId);
    }

    private void sendBindResponsePacketToServer(ArrayList<Integer> caps) {
        // An empty list means no capability was accepted, and no bind response is written.
        if (caps.size() == 0) {
            return;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The 8 fixed bytes are the 4-byte header, the version byte, the 2-byte length and the
        // count byte, so two capabilities give 8 + 2 * 4 = 16.
        int packetLength = PACKET_BIND_COMMAND_LEN + (CTXIME_CAP_SIZE * caps.size());
        LittleEndianUtils.writeInt16(data, packetLength); // Header stuff
        data.write(CTXIME_PACKET_BIND_RESPONSE);
        data.write(0);

        data.write(CURRENT_CTXIME_VERSION); // Packet stuff
        LittleEndianUtils.writeInt16(data, PACKET_BIND_COMMAND_LEN);
        data.write(caps.size());

        for (int id : caps) {
            LittleEndianUtils.writeInt16(data, CTXIME_CAP_SIZE);
            data.write(id);
            data.write(0); //flags
        }

        byte[] command = data.toByteArray();
        vStream.writeBytes(command, 0, command.length);
        vStream.flush();
    }

    /**
     * Lengths here count Java chars. Data of at most MAX_CLIENT_DATA_LENGTH chars goes in one
     * packet flagged last. Longer data is split: 2500 chars become chunks 0-1000, 1000-2000 and
     * 2000-2500, all carrying total 2500, with only the third flagged last.
     */
    private void sendClientDiagnosticDataResponse(String clientDiagnosticData, int requestId) {
        try {
            if (clientDiagnosticData.length() <= MAX_CLIENT_DATA_LENGTH) {
                sendDiagnosticPacket(clientDiagnosticData, requestId, clientDiagnosticData.length(), true);
            } else {
                int totalLength = clientDiagnosticData.length();
                int offset = 0;
                while (offset < totalLength) {
                    int end = offset + Math.min(MAX_CLIENT_DATA_LENGTH, totalLength - offset);
                    boolean isLast = (end == totalLength);
                    sendDiagnosticPacket(clientDiagnosticData.substring(offset, end), requestId, totalLength, isLast);
                    offset = end;
                }
            }
        } catch (Exception e) {
            LogFacade.logDebug(TAG, "SendClientDiagnosticDataResponse error:" + e.getMessage());
        }
    }

    // format
    //vc_header + chunkId + totalMessageBytes + 0 + headerLen + chunk length + isLastChunk flag + data

    private void sendDiagnosticPacket(String clientDiagnosticData, int chunkId, int totalMessageBytes, boolean isLastChunk) {
        // Builds the body first so its size is known, then prefixes the 4-byte header. A failure
        // is logged and drops only this chunk, because the caller's loop keeps going.
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int headerLen = LENGTH_OF_HEADER;

            LittleEndianUtils.writeUInt32(data, chunkId);
            LittleEndianUtils.writeUInt32(data, totalMessageBytes);
            LittleEndianUtils.writeInt16(data, 0);
            // Writes 19, which is the 4-byte outer header plus the 15 bytes of fields in this body
            // before the data.
            LittleEndianUtils.writeInt16(data, headerLen+ 15); // Header stuff
            // The chunk length is counted in chars, while the data written below is UTF-8 encoded.
            LittleEndianUtils.writeUInt16(data, clientDiagnosticData.length()); // Header stuff
            data.write(isLastChunk? 1 : 0);

            data.write(clientDiagnosticData.getBytes("UTF-8"));
            byte[] commandData = data.toByteArray();
            data.close();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Adds the outer header to the body, so a 1000-char ASCII chunk gives a 1015-byte body
            // and a packet size of 1019.
            int packetSize  = 4 + commandData.length;

            // Write the packet size to the packet
            LittleEndianUtils.writeUInt16(outputStream, packetSize);
            outputStream.write(CTXIME_PACKET_CLIENTDIAGNOSTICDATA_RESPONSE);
            outputStream.write(0);
            outputStream.write(commandData, 0, commandData.length);

            byte[] command = outputStream.toByteArray();
            vStream.writeBytes(command, 0, command.length);
            vStream.flush();
        } catch (Exception e) {
            LogFacade.logDebug(TAG, "SendDiagnosticPacket error:" + e.getMessage());
        }
    }

    /**
     * Must run before any sync or diagnostic request that needs the input method manager or
     * resources.
     */
    public void setContext(Context context) {
        mContext = context;
        m_inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }
}
