package com.pelvaro.client.module.vd.clipboard;

import android.content.Context;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import app.clipboard.Clipboard;
import app.clipboard.ClipboardListener;
import app.clipboard.ClipboardProvider;

/**
 * This module is responsible for 'pushing' and 'pulling' data between the
 * server and the local device's clipboard.
 */

@SuppressWarnings("boxing")
public final class ClipboardVirtualDriver extends VirtualDriver implements ClipboardListener
{
    // Protocol state
    private static final int STATE_PROTOCOL_START = 0;
    private static final int STATE_PROTOCOL_OPERATING = 1;
    private static final int STATE_PROTOCOL_REPLY_WAIT = 2;

    // ICA Command codes
    private static final byte CMD_INIT_REQUEST = 0x01;
    private static final byte CMD_INIT_REPLY = 0x02;
    private static final byte CMD_PLACE = 0x03;
    private static final byte CMD_RENDER_REQUEST = 0x04;
    private static final byte CMD_RENDER_REPLY = 0x05;

    // Protocol flag used in PLACE command to indicate that multiple formats
    // have been chosen
    private static final short PACKET_FLAG_NORMAL = 0x0000;
    private static final short PACKET_FLAG_PLACE_NOTIFICATION_ONLY = 0x0001;
    private static final short PACKET_FLAG_PLACE_MULTIPLE_FORMATS = 0x0002;
    private static final short PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED = 0x0004;

    private static final short FORMAT_UNDEFINED = 0x0000;
    private static final short FORMAT_WINDOWS_TEXT = 0x0001;
    private static final short FORMAT_WINDOWS_BITMAP = 0x0002;
    private static final short FORMAT_WINDOWS_METAFILE_PICTURE = 0x0003;
    private static final short FORMAT_WINDOWS_OEM_TEXT = 0x0007;
    private static final short FORMAT_WINDOWS_DIB = 0x0008;
    private static final short FORMAT_WINDOWS_PALETTE = 0x0009;
    private static final short FORMAT_WINDOWS_UNICODE_TEXT = 0x000D;

    private static final int MAX_PACKET_DATA_SIZE = 1020;
    private static final int PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT = 4;
    private static final String CRLF = "\r\n"; //$NON-NLS-1$

    private static final String TAG = "ClipboardVirtualDriver"; //$NON-NLS-1$
    private static final VirtualDriverParameters CLIP_MODULE_PARAMETERS = new VirtualDriverParameters("Clipboard", 1, //$NON-NLS-1$
            0, "CTXCLIP", 8192, 1, 0); //$NON-NLS-1$

    Clipboard clipboardManager;
    private WinstationDriver wd;

    private boolean weChangedTheClipboard;

    /**
     * maintain reference to clipboard data most recently received from the
     * host. reason is for circumventing clipboard handling when a pull into vda
     * clipboard is followed by a push from vda clipboard
     */
    private String previousRemoteClipboard = null;

    /**
     * reference needed to know when to skip remaining bytes when clipboard data
     * is too big for consumption
     */
    private int unreadData = 0;

    /**
     * ClipboardVirtualDriver lifecycle starts
     */
    @Override
    public final void initialize(Profile settings)
    {
        // do nothing
    }

    public void initialize(Context context)
    {
        this.clipboardManager = ClipboardProvider.getInstance(context);
    }

    private int protocolState;

    public ClipboardVirtualDriver()
    {
        super(CLIP_MODULE_PARAMETERS);
    }

    private void consumeData(int size) throws IOException
    {
        vStream.skipBytes(size);

        this.unreadData = 0;
    }

    /**
     * Logs the version range supported by the VDA, sends the init reply and
     * starts operating by offering the current local clipboard.
     * 
     * @throws IOException
     */
    private final void handleInitRequestPacket() throws IOException
    {
        LogFacade.logInfo(TAG, "CMD_INIT_REQUEST: Version support range:" + vStream.readUInt1() + "." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + vStream.readUInt1() + " - " + vStream.readUInt1() + "." + vStream.readUInt1()); //$NON-NLS-1$ //$NON-NLS-2$
        writeInitReplyPacket();
        setState(STATE_PROTOCOL_OPERATING);
        this.onPrimaryClipChanged(this.clipboardManager);
    }

    private final void handlePlacePacket() throws IOException
    {
        int type = FORMAT_UNDEFINED;
        int flags = vStream.readUInt2();

        // If there is a problem on the VDA end, flags can include
        // PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED, as well as others.
        if ((flags & PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED) != 0)
        {
            LogFacade.logInfo(TAG, "Invalid packet flag " //$NON-NLS-1$
                    + PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED + " detected." //$NON-NLS-1$
                    + " Aborting PLACE command."); //$NON-NLS-1$
            return;
        }

        if ((flags & PACKET_FLAG_PLACE_MULTIPLE_FORMATS) != 0)
        {
            /*
             * The format list ends with a zero format. Unicode text is
             * preferred; plain or OEM text is only taken while no unicode text
             * has been offered.
             */
            for (int format = vStream.readUInt2(); format > 0; format = vStream
                    .readUInt2())
            {
                // skip the format data length
                vStream.skipBytes(PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT);
                if (format == FORMAT_WINDOWS_UNICODE_TEXT
                        || ((format == FORMAT_WINDOWS_TEXT || format == FORMAT_WINDOWS_OEM_TEXT)
                                && type != FORMAT_WINDOWS_UNICODE_TEXT))
                {
                    type = format;
                }
            }
        } else
        {
            type = vStream.readUInt2();
            vStream.skipBytes(PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT);
            if (!(type == FORMAT_WINDOWS_TEXT || type == FORMAT_WINDOWS_OEM_TEXT || type == FORMAT_WINDOWS_UNICODE_TEXT))
            {
                type = FORMAT_UNDEFINED;
            }
        }

        if (type != FORMAT_UNDEFINED)
        {
            setState(STATE_PROTOCOL_REPLY_WAIT);
            writeRenderRequestPacket(type);
            LogFacade.logInfo(TAG, "requesting for VDA clipboard data, format=" + type); //$NON-NLS-1$
        } else
        {
            // For now just clear the device clipboard - it makes little sense
            // in handling server clipboard type that we can't really handle.
            // Clear text to make it clear to user that nothing on windows
            // clipboard makes sense in the context of the mobile app.
            this.clipboardManager.setText(null);
            this.weChangedTheClipboard = true;
            setState(STATE_PROTOCOL_OPERATING);
        }

        sendTAPEvent(type, "FromSession"); //$NON-NLS-1$
    }

    /**
     * @throws IOException
     * 
     *             Bitmap, metafile, DIB and palette formats are unsupported.
     *             Data too large to allocate is skipped after catching
     *             OutOfMemoryError.
     */
    private final void handleRenderReplyPacket() throws IOException
    {
        this.unreadData = 0;
        try
        {
            int flags = vStream.readUInt2();
            if ((flags & PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED) == 0)
            {
                int format = vStream.readUInt2();
                this.unreadData = vStream.readInt4();
                if (this.unreadData < 0)
                {
                    int length = this.unreadData;
                    this.unreadData = 0;
                    throw new ProtocolException("Invalid clipboard data length:" + length);
                }
                switch (format)
                {
                    case FORMAT_WINDOWS_TEXT:
                    {
                        String winText = this.readWindowsText(this.unreadData);
                        this.setLocalClipboard(winText);
                        break;
                    }

                    case FORMAT_WINDOWS_OEM_TEXT:
                    {
                        this.setLocalClipboard(this.readWindowsOEMText(unreadData));
                        break;
                    }

                    case FORMAT_WINDOWS_UNICODE_TEXT:
                    {
                        String unicodeData = this.readUnicode(this.unreadData);
                        this.setLocalClipboard(unicodeData);
                        break;
                    }

                    case FORMAT_WINDOWS_BITMAP:
                    case FORMAT_WINDOWS_PALETTE:
                    case FORMAT_WINDOWS_METAFILE_PICTURE:
                    case FORMAT_WINDOWS_DIB:
                    {
                        LogFacade.logError(TAG, "Unrecognised format:" + format);
                        String message = "Unsupported clipboard format:" + format;
                        throw new ProtocolException(message);
                    }

                    default:
                    {
                        // An invalid format -let the VDA know about it
                        String message = "Unknown clipboard format:" + format;
                        throw new ProtocolException(message);
                    }
                }
            }
        }

        catch (OutOfMemoryError err)
        {
            LogFacade.logError(TAG, "Got OutOfMemoryError - consuming " + this.unreadData + " bytes of data");
            consumeData(this.unreadData);
            return;
        }

        setState(STATE_PROTOCOL_OPERATING);
    }

    private final void handleRenderRequestPacket() throws IOException
    {
        // 2 ignored bytes
        vStream.readUInt2();
        int type = vStream.readUInt2();
        // another 2 ignored bytes
        vStream.readUInt2();

        this.sendRenderRequestReply(type);
    }

    private final String readUnicode(int unicodeByteLength) throws IOException
    {
        String result = null;
        String charsetName = PlatformUtils.getCharsetName("UnicodeLittleUnmarked");

        if (charsetName != null)
        {
            byte[] cbuf = new byte[unicodeByteLength];

            vStream.readBytes(cbuf, 0, unicodeByteLength);
            this.unreadData = 0;
            result = new String(cbuf, charsetName);
        } else
        {
            // No such charset: decode the little-endian 16-bit units by hand
            char[] myCharBuf = new char[unicodeByteLength / 2];
            for (int i = 0; i + 1 < unicodeByteLength; i += 2)
            {
                myCharBuf[i / 2] = (char) vStream.readUInt2();
                this.unreadData -= 2;
            }
            if (unicodeByteLength % 2 != 0)
            {
                vStream.skipBytes(1);
                this.unreadData -= 1;
            }
            result = new String(myCharBuf);
        }

        return result;
    }

    private final String readWindowsOEMText(int utfByteLength) throws IOException
    {
        byte[] cbuf = new byte[utfByteLength];
        vStream.readBytes(cbuf, 0, utfByteLength);
        this.unreadData = 0;
        String charsetName = PlatformUtils.getCharsetName("Cp437");

        return new String(cbuf, charsetName);
    }

    private final String readWindowsText(int bytelength) throws IOException
    {
        byte[] cbuf = new byte[bytelength];
        vStream.readBytes(cbuf, 0, bytelength);
        this.unreadData = 0;
        String charsetName = PlatformUtils.getCharsetName("Cp1252");
        if (this.wd != null)
        {
            charsetName = this.wd.getServerEncoding();
        }

        return new String(cbuf, charsetName);
    }

    private void sendRenderRequestReply(int type) throws ProtocolException
    {
        byte[] clipboardData = null;

        try
        {
            switch (type)
            {
                case FORMAT_WINDOWS_TEXT:
                {
                    CharSequence clipboardText = this.clipboardManager.getText();
                    if (clipboardText != null)
                    {
                        String charsetName = PlatformUtils.getCharsetName("Cp1252");

                        if (this.wd != null)
                        {
                            charsetName = this.wd.getServerEncoding();
                        }
                        clipboardData = clipboardText.toString().getBytes(charsetName);
                    }
                    break;
                }
                case FORMAT_WINDOWS_OEM_TEXT:
                {
                    CharSequence clipboardText = this.clipboardManager.getText();
                    if (clipboardText != null)
                    {
                        String charsetName = PlatformUtils.getCharsetName("Cp437");
                        clipboardData = clipboardText.toString().getBytes(charsetName);
                    }
                    break;
                }

                case FORMAT_WINDOWS_UNICODE_TEXT:
                {
                    CharSequence clipboardText = this.clipboardManager.getText();
                    if (clipboardText != null)
                    {
                        char[] chars = clipboardText.toString().toCharArray();
                        clipboardData = new byte[2 * chars.length];

                        for (int i = 0; i < chars.length; ++i)
                        {
                            int bufIdx = i * 2;
                            clipboardData[bufIdx] = (byte) (chars[i]);
                            clipboardData[bufIdx + 1] = (byte) (chars[i] >>> 8);
                        }
                    }
                    break;
                }
                case FORMAT_WINDOWS_BITMAP:
                case FORMAT_WINDOWS_PALETTE:
                case FORMAT_WINDOWS_DIB:
                case FORMAT_WINDOWS_METAFILE_PICTURE:
                {
                    clipboardData = null;
                    String message = "Unsupported clipboard format: " + type;
                    throw new ProtocolException(message);
                }
                default:
                {
                    String message = "Unknown clipboard format: " + type;
                    throw new ProtocolException(message);
                }
            }
        }

        catch (ProtocolException ex)
        {
            throw ex;
        } catch (Exception ex)
        {
            LogFacade.logError(TAG, LogFacade.describeThrowable(ex));
        } catch (OutOfMemoryError err)
        {
            // drop down to handling response below
        }

        // Check if there is clipboard data to send
        if (clipboardData != null)
        {
            // Build the render reply packet (little-endian): command, flags,
            // format, length, data and a two-byte terminator
            int dataLen = clipboardData.length;
            int overallPacketlen = 2 + 2 + 2 + 4 + dataLen + 2;
            byte[] dataToSend = new byte[overallPacketlen];

            // Init the clipboard (render reply) command
            LittleEndianUtils.writeInt16At(dataToSend, 0, CMD_RENDER_REPLY);
            // Init "flags"
            LittleEndianUtils.writeInt16At(dataToSend, 2, PACKET_FLAG_NORMAL);
            // Call specifies the data type (text, bitmap etc)
            LittleEndianUtils.writeInt16At(dataToSend, 4, type);
            // Put the data len
            LittleEndianUtils.writeInt32At(dataToSend, 6, (dataLen + 2));
            // Put the data
            System.arraycopy(clipboardData, 0, dataToSend, 10, dataLen);

            // Send the render data
            int offset = 0;
            int length = overallPacketlen;
            // Send data in chunks if its too large
            while (length > MAX_PACKET_DATA_SIZE)
            {
                vStream.writeBytes(dataToSend, offset, MAX_PACKET_DATA_SIZE);
                vStream.flush();
                offset += MAX_PACKET_DATA_SIZE;
                length -= MAX_PACKET_DATA_SIZE;
            }
            vStream.writeBytes(dataToSend, offset, length);
            vStream.flush();

            LogFacade.logVerbose(TAG, "sending data to VDA with format=" + (type) + ",length=" + clipboardData.length);
            sendTAPEvent(type, "ToSession"); //$NON-NLS-1$

            return; // Return as success.
        }

        // No data: the clipboard was empty, too big to convert, or some other
        // problem occurred. Report the failure to the VDA.
        {
            int overallPacketLen = 2 + 2;
            byte[] errData = new byte[overallPacketLen];
            LittleEndianUtils.writeInt16At(errData, 0, CMD_RENDER_REPLY);
            LittleEndianUtils.writeInt16At(errData, 2, PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED);

            LogFacade.logError(TAG, "Sending PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED"); //$NON-NLS-1$

            vStream.writeBytes(errData, 0, overallPacketLen);
            vStream.flush();
        }
    }

    private void setLocalClipboard(String clipboardData)
    {
        if (this.previousRemoteClipboard != null && this.previousRemoteClipboard.equals(clipboardData))
        {
            // Same data as last received - nothing to do
        } else
        {
            // reference the clipboard data
            this.previousRemoteClipboard = clipboardData;

            StringBuffer sb = new StringBuffer(clipboardData.length());
            // Normalise line breaks to linefeed-only. Eg Fix CRLF
            int pos = 0;
            int end = 0;

            while (end >= 0)
            {
                end = clipboardData.indexOf(CRLF, pos);
                if (end < 0)
                {
                    sb.append(clipboardData.substring(pos));
                } else
                {
                    // drop the CR, the LF starts the next part
                    sb.append(clipboardData.substring(pos, end));
                }
                pos = end + 1;
            }
            String clipboardText = sb.toString();
            LogFacade.logVerbose(TAG, "Normalise line breaks to linefeed-only. Eg Fix CRLF:" + //$NON-NLS-1$
                    clipboardText.length() + " chars"); //$NON-NLS-1$

            // Windows sends ASCII NULL on the end of text strings
            // Here we remove this artifact
            int len = clipboardText.length();
            if ((len > 0) && (clipboardText.charAt(len - 1) == '\0'))
            {
                clipboardText = clipboardText.substring(0, len - 1);
            }

            // Put data to HH clipboard (clipboard manager)
            this.weChangedTheClipboard = true;

            this.clipboardManager.setText(clipboardText);

            LogFacade
                    .logInfo(TAG, "updated client clipboard with VDA data,length=" + clipboardText.length()); //$NON-NLS-1$
        }
    }

    /**
     * Changes the protocol state. Leaving the start state registers this driver
     * as listener for local clipboard changes.
     * 
     * @param stateNo
     *            the new protocol state
     */
    private void setState(int stateNo)
    {
        if (stateNo == this.protocolState)
            return;
        if (this.protocolState == STATE_PROTOCOL_START)
        {
            this.clipboardManager.startListening(this);
        }
        this.protocolState = stateNo;
    }

    /**
     * Send the initialization response with the supported protocol version
     * range, or zero versions when no clipboard is available.
     */
    private final void writeInitReplyPacket()
    {
        if (this.clipboardManager != null)
        {
            byte[] initReply =
            { CMD_INIT_REPLY, // Control byte
                    0x00, // Flags (none)
                    0x00, // Format
                    0x00, // StreamingSupport
                    (byte) getVersionL(), // ProtocolLowerVersionSupported
                    (byte) getVersionH(), // ProtocolUpperVersionSupported
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // BitmapUpdateInterval
                    0x00 // BitmapUpdateInterval
            };

            vStream.writeBytes(initReply, 0, initReply.length);
            vStream.flush();
        } else
        {
            byte[] initReply =
            { CMD_INIT_REPLY, // Control byte
                    0x00, // Flags (none)
                    0x00, // Format
                    0x00, // StreamingSupport
                    0x00, // ProtocolLowerVersionSupported
                    0x00, // ProtocolUpperVersionSupported
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // ServerDisplaySize
                    0x00, // BitmapUpdateInterval
                    0x00 // BitmapUpdateInterval
            };
            vStream.writeBytes(initReply, 0, initReply.length);
            vStream.flush();
        }
    }

    /**
     * Asks the VDA to render its clipboard data in the given format.
     * 
     * @param rType
     *            the requested clipboard format
     */
    private final void writeRenderRequestPacket(int rType)
    {
        byte[] renderRequest =
        { CMD_RENDER_REQUEST, // Control byte
                0x00, // Flags (none)
                0x00, 0x00, (byte) rType,// Convert int to byte
                0, 0, // Unused
                0 // Unused
        };

        vStream.writeBytes(renderRequest, 0, renderRequest.length);
        vStream.flush();
    }

    /**
     * ClipboardVirtualDriver lifecycle open
     * 
     * @see com.pelvaro.client.module.vd.VirtualDriver#addInitResponseData(com.pelvaro.hdx.client.util.PatchableOutputStream)
     */
    @Override
    public void addInitResponseData(PatchableOutputStream buf)
    {
        // do nothing
    }

    /**
     * ClipboardVirtualDriver lifecycle close
     * 
     * @see com.pelvaro.client.module.vd.VirtualDriver#driverShutdown()
     */
    @Override
    protected final void driverShutdown()
    {
        ClipboardProvider.release(this.clipboardManager);
        this.clipboardManager = null;

        LogFacade
                .logInfo("ClipboardVirtualDriver", //$NON-NLS-1$
                        "ClipboardVirtualDriver shutdown: Releasing clipboard resources, resetting protocol state, and cleaning up virtual channel."); //$NON-NLS-1$
    }

    /**
     * ClipboardVirtualDriver lifecycle start
     * 
     * @see com.pelvaro.client.module.vd.VirtualDriver#driverStart()
     */
    @Override
    protected final void driverStart()
    {
        this.setState(STATE_PROTOCOL_START);
        this.weChangedTheClipboard = false;
        LogFacade
                .logInfo("ClipboardVirtualDriver", //$NON-NLS-1$
                        "ClipboardVirtualDriver starting: Initializing clipboard manager, setting protocol state to START, and preparing virtual channel resources."); //$NON-NLS-1$
    }

    @Override
    @SuppressWarnings("boxing")
    public void onPrimaryClipChanged(Clipboard clipboardManager)
    {
        if (!this.weChangedTheClipboard && this.protocolState == STATE_PROTOCOL_OPERATING)

        {
            this.previousRemoteClipboard = null;

            String clipboardText = null;
            CharSequence cs = clipboardManager.getText();
            if (cs != null)
            {
                clipboardText = cs.toString();
            }
            if (clipboardText == null || "".equals(clipboardText)) //$NON-NLS-1$
                return;

            ByteArrayOutputStream bytecontent = new ByteArrayOutputStream();
            LittleEndianUtils.writeInt16(bytecontent, CMD_PLACE);

            // format list: unicode text and text, each with a zero data length
            ByteArrayOutputStream dataObject = new ByteArrayOutputStream();
            LittleEndianUtils.writeInt16(dataObject, FORMAT_WINDOWS_UNICODE_TEXT);

            LittleEndianUtils.writeInt32(dataObject, 0);

            LittleEndianUtils.writeInt16(dataObject, FORMAT_WINDOWS_TEXT);

            LittleEndianUtils.writeInt32(dataObject, 0);

            // Flags: value 3 (notification only, multiple formats)
            LittleEndianUtils.writeInt16(bytecontent, CMD_PLACE);
            bytecontent.write(dataObject.toByteArray(), 0, dataObject.size());
            // End of the format list
            LittleEndianUtils.writeInt16(bytecontent, PACKET_FLAG_NORMAL);

            byte[] clipPackets = bytecontent.toByteArray();
            VirtualStream vstream = this.vStream;
            if (vstream != null)
            {
                vstream.writeBytes(clipPackets, 0, clipPackets.length);
                vstream.flush();
            } else
            {
                LogFacade.logError(TAG, "vStream is null");
            }

        } else
        {
            // for the next time. Set during vda initiation set to false
            this.weChangedTheClipboard = false;
        }
    }

    /**
     * Reads a two byte command and switches on it
     * 
     * @throws IOException
     * 
     *             A log message is made if the command is unrecognised
     */
    @Override
    protected final void processCommand() throws IOException
    {
        int type = vStream.readUInt2();
        switch (type)
        {
            case CMD_INIT_REQUEST:
                handleInitRequestPacket();
                break;

            case CMD_PLACE:
                handlePlacePacket();
                break;

            case CMD_RENDER_REQUEST:
                handleRenderRequestPacket();
                break;

            case CMD_RENDER_REPLY:
                handleRenderReplyPacket();
                break;

            default:
                LogFacade.logVerbose(TAG, "clipboard unknown command: " + type);
                break;
        }
    }

    /**
     * Reports the clipboard format and the transfer direction as an analytics
     * event.
     * 
     * @param macroCode
     *            constant representing a clipboard format
     * @param direction
     *            whether the data went to or came from the session
     */
    public Map<String, Object> sendTAPEvent(int macroCode, String direction)
    {
        Map<String, Object> formatAndDirection = new HashMap<String, Object>(2);
        String format = "Windows_Unicode_Text"; //$NON-NLS-1$

        switch (macroCode)
        {
            case FORMAT_WINDOWS_TEXT:
            {
                format = "Windows_Text"; //$NON-NLS-1$
            }
                break;

            case FORMAT_WINDOWS_BITMAP:
            case FORMAT_WINDOWS_METAFILE_PICTURE:
            {
                format = "File_Format"; //$NON-NLS-1$
            }
                break;

            case FORMAT_WINDOWS_OEM_TEXT:
            {
                format = "Windows_Text"; //$NON-NLS-1$
            }
                break;

            case FORMAT_WINDOWS_DIB:
            {
                format = "Windows_DIB"; //$NON-NLS-1$
            }
                break;

            default:
            {
                // do nothing
            }
                break;
        }
        formatAndDirection.put("format", format); //$NON-NLS-1$
        formatAndDirection.put("direction", direction); //$NON-NLS-1$
        TapAnalytics.sendEventWithMap(TapEventName.FEATURE_VC_CLIPBOARD, formatAndDirection);
        return formatAndDirection;
    }

    /**
     * Keeps the session's winstation driver, whose server encoding is used for
     * Windows text.
     * 
     * @param stack
     */
    @Override
    public void setStack(SessionStack stack)
    {
        super.setStack(stack);
        this.wd = stack.getWinstationDriver();
    }

}
