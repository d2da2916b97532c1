package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.AudioSpecificConfig;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.BITMAPINFOHEADER;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.CTXMM_MEDIA_PROPERTY_ALLOCATOR;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.CTXMM_MEDIA_PROPERTY_DEVICE;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.CTXMM_MEDIA_SAMPLE;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.HEAACWAVEINFO;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.MPEG1VIDEOINFO;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.MPEG2VIDEOINFO;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.RECT;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.VIDEOINFOHEADER;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.VIDEOINFOHEADER2;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.WAVEFORMATEX;
import com.pelvaro.client.module.vd.MultiMedia.ProtocolTypes.WAVEFORMATEXTENSIBLE;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.CameraUtil;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseValueOf")
public final class MultiMediaVirtualDriver extends VirtualDriver implements ProtocolConstants
{
    private static final String LOG_CAT = "MMA: driver";
    private static final VirtualDriverParameters MMA_MODULE_PARAMETERS = new VirtualDriverParameters(
            "MultiMedia Virtual Channel", 1, 4, "CTXMM  ",
            8192, 1, 0);
    
    private static MultiMediaVirtualDriver sVirtualDriver = null;
    
    private long mSecondsToBuffer = 3; // default 3 seconds to buffer
    private long mMajorTypeBitMask = 0x03;
    
    private List<Integer> mHostSupportedCaps = new ArrayList<Integer>();
    private List<Integer> mClientSupportedCaps = new ArrayList<Integer>();
    private List<Integer> mCommittedCaps = new ArrayList<Integer>();
    
    private static Map<Long, MajorContext> sMediaContexts = new HashMap<Long, MajorContext>();
    private static final int MAX_PACKET_SIZE = 4096;
    private Handler mUIHandler;
    private Context mAndroidContext = null;
    private Context mActivityContext;
    private boolean showCameraPermissionDialog = true;
    private boolean isCameraPermissionGrantedByUser = false;
    CameraPermissionHelper cameraPermissionHelper;
    private WebcamPlayer webcamPlayer = null;

    public void initialize(Context context)
    {
        mAndroidContext = context;
    }

    @Override
    public final void initialize(Profile profile)
    {
        mClientSupportedCaps.add(0);
        mClientSupportedCaps.add(1);
        mClientSupportedCaps.add(3);
        mClientSupportedCaps.add(4);
        mClientSupportedCaps.add(5);
        mClientSupportedCaps.add(6);
        mClientSupportedCaps.add(7);

        LogFacade.logInfo(LOG_CAT, "initialize: clientSupportedCaps={" + mClientSupportedCaps + "}, " + "secondsToBuffer=" + mSecondsToBuffer + ", "
                + "majorTypeBitMask=" + mMajorTypeBitMask);
    }

    public MultiMediaVirtualDriver()
    {
        super(MMA_MODULE_PARAMETERS);

        MultiMediaVirtualDriver.sVirtualDriver = this;
    }
    
    public static MultiMediaVirtualDriver getInstance()
    {
        return MultiMediaVirtualDriver.sVirtualDriver;
    }
    
    /**
     * Gets all media contexts associated with the given major ID
     * 
     * @param majorId - The unique identifier of the major context
     * @return A MajorContext object containing all media contexts associated with the given
     *         major ID, or null if major ID is not exist
     */
    public static MajorContext getMajorContext(long majorId)
    {
        if (!sMediaContexts.containsKey(majorId))
        {
            LogFacade.logError(LOG_CAT, "getMajorContext:  MajorContext not found, majorId=" + majorId);
        }
        
        return sMediaContexts.get(majorId);
    }

    @Override
    protected final void driverShutdown()
    {
        LogFacade.logInfo(LOG_CAT, "MultiMediaVirtualDriver shutdown: Releasing resources and clearing Android context.");
        mAndroidContext = null;
    }

    @Override
    protected final void driverStart()
    {
        LogFacade.logInfo(LOG_CAT, "MultiMediaVirtualDriver starting: Initializing multimedia virtual driver and preparing resources.");
    }

    @Override
    protected final void processCommand() throws IOException
    {
        ByteArrayInputStream data;

        int dataSize = vStream.readUInt2();
        int cmd = vStream.readUInt1();
        int flags = vStream.readUInt1();

        // data size excluding the 4 byte command header
        int size = dataSize - 4;
        if (size < 0)
        {
            throw new IOException("Invalid command size " + dataSize);
        }
        byte remainingData[] = new byte[size];

        // check if data is chunked (command may be split into chunks each having it's own header)
        if ((1 & flags) != 0)
        {
            List<byte[]> chunks = new ArrayList<byte[]>();
            this.vStream.readBytes(remainingData, 0, size);
            chunks.add(remainingData);
            boolean morePackets = false;

            do // read following chunks if there are more packets
            {
                int nextSize = this.vStream.readUInt2();
                // command type of the following chunk
                this.vStream.readUInt1();
                int nextFlags = this.vStream.readUInt1();
                morePackets = (nextFlags & 1) != 0;
                int nextChunkSize = nextSize - 4;
                if (nextChunkSize < 0)
                {
                    throw new IOException("Invalid chunk size " + nextSize);
                }
                byte[] chunk = new byte[nextChunkSize];
                this.vStream.readBytes(chunk, 0, nextChunkSize);
                chunks.add(chunk);
                size += chunk.length;
            }
            while (morePackets);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(size);

            for (byte[] chunk : chunks)
            {
                bos.write(chunk);
            }

            data = new ByteArrayInputStream(bos.toByteArray());
        }
        else // whole command in single packet
        {
            this.vStream.readBytes(remainingData, 0, size);
            // Command is in single packet
            data = new ByteArrayInputStream(remainingData);
        }

        handleCommand(cmd, data);
        data.close();
    }

    private void handleCommand(int commandType, ByteArrayInputStream data) throws IOException
    {
        switch (commandType)
        {
        case 0:
            process_MMVD_CMD_BIND_REQUEST(data);
            break;

        case 1:
            process_MMVD_CMD_BIND_COMMIT(data);
            break;

        case 2:
            process_MMVD_CMD_CREATE_CONTEXT_REQUEST(data);
            break;

        case 3:
            process_MMVD_CMD_UPDATE_CONTEXT(data);
            break;

        case 4:
            process_MMVD_CMD_DESTROY_CONTEXT(data);
            break;

        case 5:
            processTransmitCommand(data);
            break;

        case 6:
            processControlCommand(data);
            break;

        default:
            LogFacade.logError(LOG_CAT, "proccessCommand: unknown command type, cmd=" + commandType);
            break;
        }
    }

    private void process_MMVD_CMD_BIND_REQUEST(InputStream data) throws IOException
    {
        // Skip("padding", 2);
        data.skip(2);

        // Read("ElementCount", 1);
        int elementCount = LittleEndianUtils.readUInt8(data);

        // Skip("reserved", 1);
        data.skip(1);

        int Host_SecondsToBuffer = -1;
        int Host_MajorTypeBitMask = -1;

        for (int i = 0; i < elementCount; i++)
        {
            long elementByteCount = LittleEndianUtils.readInt32(data);
            int elementType = LittleEndianUtils.readInt32(data);

            switch (elementType)
            {
            case 0: // seconds to buffer
                Host_SecondsToBuffer = LittleEndianUtils.readInt32(data);
                mHostSupportedCaps.add(0);
                break;

            case 1: // major type bit mask
                Host_MajorTypeBitMask = LittleEndianUtils.readInt32(data);
                mHostSupportedCaps.add(1);
                break;

            case 3:
                // one byte value
                data.skip(1);
                mHostSupportedCaps.add(3);
                break;

            case 4:
                // one byte value
                data.skip(1);
                mHostSupportedCaps.add(4);
                break;

            case 5:
                // one byte value
                data.skip(1);
                mHostSupportedCaps.add(5);
                break;

            case 6:
                // two byte value
                data.skip(2);
                mHostSupportedCaps.add(6);
                break;

            default:
                // skip data for not implemented element types (8 byte element header already read)
                data.skip(elementByteCount - 8);
                break;
            }
        }

        LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_BIND_REQUEST: HostSupportedCaps=" + mHostSupportedCaps + ", "
                + "Host_SecondsToBuffer=" + Host_SecondsToBuffer + ", " + "Host_MajorTypeBitMask=" + Host_MajorTypeBitMask);

        send_MMVD_CMD_BIND_RESPONSE(mSecondsToBuffer, mMajorTypeBitMask, mClientSupportedCaps);
    }

    private void process_MMVD_CMD_BIND_COMMIT(InputStream data) throws IOException
    {
        // Skip("padding", 2);
        data.skip(2);

        // Read("ElementCount", 1);
        int elementCount = LittleEndianUtils.readUInt8(data);

        // Skip("reserved", 1);
        data.skip(1);
        
        for (int i = 0; i < elementCount; i++)
        {
            // Read("ElementByteCount", 4);
            // Read("ElementType", 4);
            long elementByteCount = LittleEndianUtils.readInt32(data);
            int elementType = LittleEndianUtils.readInt32(data);

            switch (elementType)
            {
            case 0: // seconds to buffer
                mSecondsToBuffer = LittleEndianUtils.readInt32(data);
                mCommittedCaps.add(0);
                break;

            case 1: // major type bit mask
                mMajorTypeBitMask = LittleEndianUtils.readInt32(data);
                mCommittedCaps.add(1);
                break;

            case 3:
                // one byte value
                data.skip(1);
                mCommittedCaps.add(3);
                break;

            case 4:
                // one byte value
                data.skip(1);
                mCommittedCaps.add(4);
                break;

            case 5:
                // one byte value
                data.skip(1);
                mCommittedCaps.add(5);
                break;

            case 6:
                // two byte value
                data.skip(2);
                mCommittedCaps.add(6);
                break;

            default:
                // skip data for not implemented element types (8 byte element header already read)
                data.skip(elementByteCount - 8);
                break;
            }
        }

        LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_BIND_COMMIT: " + "committedCaps=" + mCommittedCaps + ", " + "secondsToBuffer=" + mSecondsToBuffer + ", " + "majorTypeBitMask=" + mMajorTypeBitMask);
    }

    /**
     * Parse the create context request sent by server to our virtual driver.
     * 
     * @param data Data stream containing the create context request
     * @throws IOException if there are problems reading from data
     */
    private void process_MMVD_CMD_CREATE_CONTEXT_REQUEST(InputStream data) throws IOException
    {
        mUIHandler = new Handler(Looper.getMainLooper());
        // Read("MajorId", 4);
        long majorId = LittleEndianUtils.readUInt32(data);

        // Read("MinorId", 4);
        long minorId = LittleEndianUtils.readUInt32(data);

        // Read("Flags", 4); // reserved
        LittleEndianUtils.readUInt32(data);

        // Skip("padding", 2);
        data.skip(2);

        // Read("ElementCount", 1);
        int elementCount = LittleEndianUtils.readUInt8(data);

        // Skip("reserved", 1);
        data.skip(1);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Property.MajorId", new Long(majorId));
        params.put("Property.MinorId", new Long(minorId));

        long elementByteCount;
        int elementType;

        // parse all Element records
        for (int i = 0; i < elementCount; i++)
        {
            // Read("ElementByteCount", 4);
            elementByteCount = LittleEndianUtils.readUInt32(data);

            // Read("ElementType", 4);
            elementType = (int) LittleEndianUtils.readUInt32(data);

            switch (elementType)
            {
            case 5: // file name
                read_CTXMM_MEDIA_PROPERTY_FILENAME(data, params);
                break;

            case 1: // media type
                read_CTXMM_MEDIA_PROPERTY_TYPE(data, params);
                break;

            case 2: // priority
                long priority = LittleEndianUtils.readInt32(data);
                params.put("Property.Priority", new Long(priority));
                break;

            case 0: // allocator
                CTXMM_MEDIA_PROPERTY_ALLOCATOR allocator = new CTXMM_MEDIA_PROPERTY_ALLOCATOR();
                allocator.bufferCount = LittleEndianUtils.readUInt32(data);
                allocator.bufferByteCount = LittleEndianUtils.readUInt32(data);
                allocator.alignmentByteCount = LittleEndianUtils.readUInt32(data);
                allocator.prefixByteCount = LittleEndianUtils.readUInt32(data);
                params.put("Property.Allocator", allocator);
                break;

            case 4: // preroll amount
                long amount = LittleEndianUtils.readUInt32(data);
                params.put("Property.PrerollAmount", new Long(amount));
                break;

            case 3: // device
                CTXMM_MEDIA_PROPERTY_DEVICE info = new CTXMM_MEDIA_PROPERTY_DEVICE();
                info.deviceName = LittleEndianUtils.readUInt16(data);
                info.friendlyName = LittleEndianUtils.readUInt16(data);
                info.deviceNameByteCount = LittleEndianUtils.readInt32(data);
                info.friendlyNameByteCount = LittleEndianUtils.readInt32(data);
                params.put("Property.DeviceName", info);
                break;

            default:
                LogFacade.logWarningSimple(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: unrecognized element" + ", elementType=" + elementType);
                data.skip(elementByteCount - 8);
                break;
            }
        }

        LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: params=" + params.toString());

        // Create a new media context;
        try
        {
            // Create/Get media major context first
            MajorContext major = sMediaContexts.get(majorId);
            if (major == null)
            {
                major = new MajorContext(majorId);
                sMediaContexts.put(majorId, major);
            }

            // Create/Add new minorID
            major.addContext(minorId, params, mActivityContext);
            if(showCameraPermissionDialog)
            {
                showCameraPermissionDialog = false;
                if(!params.containsKey("Property.Allocator"))
                {
                    mUIHandler.post(() -> {
                        cameraPermissionHelper = createCameraPermissionHelper();
                        cameraPermissionHelper.configureVDWithAccessValue();
                    });
                }
            }
        }
        catch (DriverException e)
        {
            LogFacade.logError(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: Failed to add new context, error=" + e.toString());
            // status 0x80004005 (E_FAIL)
            sendCreateContextResponse(majorId, minorId, -2147467259L, 0);
        }
    }
    
    private void process_MMVD_CMD_UPDATE_CONTEXT(InputStream data) throws IOException
    {
    }
    
    /**
     * Parse the destroy context request
     * 
     * @param data Data stream containing the destroy context request
     * @throws IOException if there are problems reading from data
     */
    private void process_MMVD_CMD_DESTROY_CONTEXT(InputStream data) throws IOException
    {
        if(webcamPlayer != null)
        {
            CameraUtil.postCameraListToUi(false, mActivityContext, new ArrayList<>());
        }
        // Read("MajorId", 4);
        long majorId = LittleEndianUtils.readUInt32(data);
        
        // Read("MinorId", 4);
        long minorId = LittleEndianUtils.readUInt32(data);
        
        // Destroy the MajorContext object(in VD implementation)
        if(majorId == 0)
        {
            LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_DESTROY_CONTEXT:  removing all contexts");
            
            Iterator<Map.Entry<Long, MajorContext>> iter = sMediaContexts.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Long, MajorContext> entry = iter.next();
                iter.remove();
                entry.getValue().release();
            }
        }
        else
        {
            if(sMediaContexts.containsKey(majorId))
            {
                MajorContext major = sMediaContexts.get(majorId);
                major.removeContext(new Long(minorId));           
            }
            else
            {
                String errorMsg = "process_MMVD_CMD_DESTROY_CONTEXT: Failed to find MajorContext for the given majorId="
                                  + majorId + " and minorId=" + minorId
                                  + ". Unable to proceed with context destruction.";
                LogFacade.logError(LOG_CAT, errorMsg);
            }
        }
    }

    /**
     * Parse the transmit command carrying media samples or sample references
     * 
     * @param data Data stream containing the transmit command
     */
    void processTransmitCommand(final InputStream data)
    {
        try
        {
            // Read("MajorId", 4);
            long majorId = LittleEndianUtils.readUInt32(data);
            
            // Read("MinorId", 4);
            long minorId = LittleEndianUtils.readUInt32(data);
            
            // Skip("Flags", 2); // reserved
            data.skip(2);
            
            // Read("ElementCount", 1);
            int elementCount = LittleEndianUtils.readUInt8(data);
            
            // Skip("reserved", 1);
            data.skip(1);
            
            MajorContext major = sMediaContexts.get(majorId);
            if(major == null)
            {
                LogFacade.logError(LOG_CAT, "process_MMVD_CMD_TRANSMIT: MajorContext not found for the given majorId=" + majorId
                        + ". Unable to process the transmit command.");
                return;
            }
            
            for (int i = 0; i < elementCount; i++)
            {
                // Read("ElementByteCount", 4);
                long elementByteCount = LittleEndianUtils.readUInt32(data);
                
                // Read("ElementType", 4);
                int elementType = (int) LittleEndianUtils.readUInt32(data);
                
                switch(elementType)
                {
                case 0: // media sample
                    CTXMM_MEDIA_SAMPLE sample = new CTXMM_MEDIA_SAMPLE();
                    sample.startTime = LittleEndianUtils.readUInt32(data);
                    sample.endTime = LittleEndianUtils.readUInt32(data);
                    sample.mediaStartTime = LittleEndianUtils.readInt64(data);
                    sample.mediaEndTime = LittleEndianUtils.readInt64(data);
                    sample.sampleFlags = LittleEndianUtils.readUInt32(data);
                    sample.sampleLength = LittleEndianUtils.readUInt32(data);
                    sample.data = readBlock(data, sample.sampleLength);
                    major.transmitSample(new Long(minorId), sample);
                    break;
                
                case 1: // media sample reference
                    long sampleRefId = LittleEndianUtils.readUInt32(data);
                    major.transmitSampleRef(new Long(minorId), sampleRefId);
                    break;
                
                default:
                    LogFacade.logWarningSimple(LOG_CAT, String.format(Locale.US, 
                            "process_MMVD_CMD_TRANSMIT: Unrecognized media property element encountered. ElementType=%d. Skipping processing for this element.", 
                            elementType));
                    data.skip(elementByteCount - 8);
                    break;
                }
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    void processControlCommand(final InputStream data)
    {
        try
        {
            // Read("MajorId", 4);
            long majorId = LittleEndianUtils.readUInt32(data);
            
            // Read("MinorId", 4);
            long minorId = LittleEndianUtils.readUInt32(data);
            
            // Skip("Flags", 2); // reserved
            data.skip(2);
            
            // Read("ElementCount", 1);
            int elementCount = LittleEndianUtils.readUInt8(data);
            
            // Skip("reserved", 1);
            data.skip(1);
            
            MajorContext major = sMediaContexts.get(majorId);
            if(major == null)
            {
                LogFacade.logError(LOG_CAT, "process_MMVD_CMD_CONTROL: MajorContext not found, majorId=" + majorId);
                return;
            }
            
            long elementByteCount;
            long x, y, w, h;
            for (int i = 0; i < elementCount; i++)
            {
                // Read("ElementByteCount", 4);
                elementByteCount = LittleEndianUtils.readUInt32(data);
                
                // Read("ElementType", 4);
                int elementType = (int) LittleEndianUtils.readUInt32(data);
                
                switch(elementType)
                {
                case 0: // play
                case 1: // pause
                case 2: // stop
                    major.queueControlCommand(new Long(minorId), elementType);
                    LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_CONTROL: command=PLAY(0)/PAUSE(1)/STOP(2):" + elementType);
                    break;
                
                case 3: // flush
                    major.flush(new Long(minorId));
                    break;
                
                case 4:
                case 5:
                    LogFacade.logWarningSimple(LOG_CAT, String.format(Locale.US, 
                            "process_MMVD_CMD_CONTROL: Unimplemented media control element encountered. ElementType=%d. Skipping processing for this element.", 
                            elementType));
                    data.skip(elementByteCount - 8);
                    break;
                    
                case 8:
                case 9:
                case 10:
                    LogFacade.logWarningSimple(LOG_CAT, String.format(Locale.US, 
                            "process_MMVD_CMD_CONTROL: Unimplemented video window control element encountered. ElementType=%d. Skipping processing for this element.", 
                            elementType));
                    data.skip(elementByteCount - 8);
                    break;
                    
                case 11:
                    // Read("volume", 4);
                    int volume = LittleEndianUtils.readInt32(data);
                    major.setVolume(new Long(minorId), volume);
                    break;
                    
                case 12:
                    // Read("balance", 4);
                    int balance = LittleEndianUtils.readInt32(data);
                    major.setBalance(new Long(minorId), balance);
                    break;
                    
                case 6: // video window position
                    // Read("pos.left", 4);
                    x = LittleEndianUtils.readUInt32(data);
                    
                    // Read("pos.top", 4);
                    y = LittleEndianUtils.readUInt32(data);
                    
                    // Read("pos.right", 4);
                    w = LittleEndianUtils.readUInt32(data);
                    
                    // Read("pos.bottom", 4);
                    h = LittleEndianUtils.readUInt32(data);
                    
                    LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_CONTROL: " + "elementType=CTXMM_TYPE_MEDIA_CONTROL_VIDEO_WINDOW_POSITION, " + "pos=(" + x + "," + y + "," + w + "," + h + ")");
                    major.setVideoWindowPos(new Long(minorId), x, y, w, h);
                    break;
                    
                case 13:
                    LogFacade.logWarningSimple(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType=" + elementType);
                    data.skip(elementByteCount - 8);
                    break;
                    
                case 7: // clipping region
                    // Read("RegionRects", 4);
                    long regionRects = LittleEndianUtils.readUInt32(data);

                    if(regionRects > 0)
                    {
                        LinkedList<RECT> regionRectList = new LinkedList<RECT>();
                        for(int n=0; n<regionRects; ++n)
                        {
                            RECT rect = new RECT();
                            // Read("Region left", 4);
                            rect.left = (int)LittleEndianUtils.readUInt32(data);
                            // Read("Region top", 4);
                            rect.top = (int)LittleEndianUtils.readUInt32(data);
                            // Read("Region right", 4);
                            rect.right = (int)LittleEndianUtils.readUInt32(data);
                            // Read("Region bottom", 4);
                            rect.bottom = (int)LittleEndianUtils.readUInt32(data);
                            LogFacade.logVerbose(LOG_CAT, String.format(Locale.US, 
                                    "process_MMVD_CMD_CONTROL: clipping rect=(%d, %d, %d, %d)", rect.left, rect.top, rect.right, rect.bottom));
                            
                            regionRectList.add(rect);
                        }
                        major.setClippingRegion(new Long(minorId), regionRectList);
                    }
                    break;
                    
                case 14: // seek
                    // Read("mediaSampleRefId", 4);
                    long mediaSampleRefId = LittleEndianUtils.readUInt32(data);
                    
                    // Read("timeStamp", 8);
                    long timeStamp = LittleEndianUtils.readInt64(data);
                    
                    LogFacade.logVerbose(LOG_CAT, "process_MMVD_CMD_CONTROL: elementType=CTXMM_TYPE_MEDIA_CONTROL_SEEK, " + "mediaSampleRefId=" + mediaSampleRefId + ", " + "timeStamp=" + timeStamp);
                    major.seekTo(new Long(minorId), mediaSampleRefId, timeStamp);
                    break;

                default:
                    LogFacade.logWarningSimple(LOG_CAT, String.format(Locale.US, 
                            "process_MMVD_CMD_CONTROL: Unrecognized or unimplemented media control element encountered. ElementType=%d. Skipping processing for this element.", 
                            elementType));
                    data.skip(elementByteCount - 8);
                    break;
                }
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Parse the AAC audio specific configuration
     * 
     * @param configBytes Bytes containing the audio specific configuration
     * @throws IOException if there are problems reading from configBytes
     */
    private AudioSpecificConfig read_AudioSpecificConfig(byte[] configBytes) throws IOException
    {
        BitInputStream bits = new BitInputStream(configBytes);
        AudioSpecificConfig config = new AudioSpecificConfig();
        config.configBytes = configBytes;
        
        // 5 bit object type, 31 escapes to a 6 bit extension
        if ((config.audioObjectType = bits.readBits(5)) == 31)
        {
            config.audioObjectType = bits.readBits(6) + 32;
        }
        
        // 4 bit frequency index, 15 means an explicit 24 bit frequency follows
        if ((config.samplingFrequencyIndex = bits.readBits(4)) == 15)
        {
            config.samplingFrequency = bits.readBits(24);
        }
        
        config.channelConfiguration = bits.readBits(4);
        return config;
    }

    /**
     * Parse the HE-AAC wave info associated with the presented media samples
     * 
     * @param data Stream containing the HE-AAC wave info
     * @throws IOException if there are problems reading from data
     */
    private void read_HEAACWAVEINFO(InputStream data, WAVEFORMATEX waveFormatEx) throws IOException
    {
        HEAACWAVEINFO waveInfo = new HEAACWAVEINFO();
        
        // Read("wfx.waveFormatTag", 2);
        waveInfo.waveFormatTag = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("wfx.channels", 2);        
        waveInfo.channels = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("wfx.samplesPerSecond", 2);        
        waveInfo.samplesPerSecond = (short)LittleEndianUtils.readUInt16(data);;
        
        // Read("wfx.bitsPerSample", 2);        
        waveInfo.bitsPerSample = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("wfx.averageBytesPerSecond", 4);        
        waveInfo.averageBytesPerSecond = LittleEndianUtils.readInt32(data);
        
        waveFormatEx.extra = waveInfo;
        
        if (waveInfo.samplesPerSecond == 0)
        {
            byte[] configBytes = readBlock(data, waveFormatEx.extraSize - 12);
            waveInfo.extra = read_AudioSpecificConfig(configBytes);
        }
    }

    /**
     * Parse the media format data associated with the presented video media samples
     * 
     * @param data Stream containing the video format info
     * @throws IOException if there are problems reading from data
     */
    private void read_MPEG1VIDEOINFO(InputStream data, MPEG1VIDEOINFO videoFormatInfo)
            throws IOException
    {
        read_VIDEOINFOHEADER(data, videoFormatInfo.videoInfoHeader);
        
        // Read("flags", 4);
        videoFormatInfo.flags = LittleEndianUtils.readInt32(data);

        // Read("sequenceHeaderLength", 4);
        videoFormatInfo.sequenceHeaderLength = LittleEndianUtils.readInt32(data);
    }

    /**
     * Parse the media format data associated with the presented video media samples
     * 
     * @param data Stream containing the video format info
     * @throws IOException if there are problems reading from data
     */
    private void read_MPEG2VIDEOINFO(InputStream data, MPEG2VIDEOINFO videoFormatInfo)
            throws IOException
    {
        read_VIDEOINFOHEADER2(data, videoFormatInfo.videoInfoHeader);
        
        // Read("flags", 4);
        videoFormatInfo.flags = LittleEndianUtils.readInt32(data);;

        // Read("profile", 4);
        videoFormatInfo.profile = LittleEndianUtils.readInt32(data);;

        // Read("level", 4);
        videoFormatInfo.level = LittleEndianUtils.readInt32(data);;
        
        // Read("bitRate", 4);
        videoFormatInfo.bitRate = LittleEndianUtils.readInt32(data);;
        
        // Read("sequenceHeaderLength", 4);
        videoFormatInfo.sequenceHeaderLength = LittleEndianUtils.readInt32(data);;
    }

    private void read_CTXMM_MEDIA_PROPERTY_FILENAME(InputStream data, Map<String, Object> map)
            throws IOException
    {
        // Skip("padding", 2);
        data.skip(2);
        
        // Read("byteCount", 4);
        long filenameByteCount = LittleEndianUtils.readUInt32(data);
        
        // Skip("reserved", 2);
        data.skip(2);
        
        if (filenameByteCount > data.available())
        {
            throw new IOException("Invalid block size " + filenameByteCount);
        }
        String filename = read_NullTerminatedString(data, (int)filenameByteCount);
        map.put("Property.Filename", filename);
    }
    
    private void read_CTXMM_MEDIA_PROPERTY_TYPE(InputStream data, Map<String, Object> map)
            throws IOException
    {
        LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: called");
        
        int size;
        int flags;
        
        CTXMM_MEDIA_PROPERTY_TYPE mediaType = new CTXMM_MEDIA_PROPERTY_TYPE();
        
        // Read("majorType", 16);
        read_GUID(data, mediaType.majorMediaType);
        
        // Read("subType", 16);
        read_GUID(data, mediaType.minorMediaType);
        
        // Read("formatType", 16);
        read_GUID(data, mediaType.mediaFormatType);
        
        // Read("formatSize", 4);
        mediaType.mediaFormatByteCount = LittleEndianUtils.readUInt32(data);

        // Read("flags", 4);
        flags = LittleEndianUtils.readInt32(data);
        mediaType.fixedSizeSamples = (flags != 0) ? true : false;

        // Read("temporalCompression", 4);
        flags = LittleEndianUtils.readInt32(data);
        mediaType.temporalCompression = (flags != 0) ? true : false;

        // Read("sampleSize", 4);
        mediaType.sampleByteCount = LittleEndianUtils.readUInt32(data);

        LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: " + "majorMediaType=" + Arrays.toString(mediaType.majorMediaType) + ", " + "minorMediaType=" + Arrays.toString(mediaType.minorMediaType) + ", " + "mediaFormatType=" + Arrays.toString(mediaType.mediaFormatType));

        Object formatBlock;

        if (Arrays.equals(mediaType.mediaFormatType, FORMAT_VideoInfo))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_VideoInfo");
            formatBlock = new VIDEOINFOHEADER();
            read_VIDEOINFOHEADER(data, (VIDEOINFOHEADER)formatBlock);
        }
        else if (Arrays.equals(mediaType.mediaFormatType, FORMAT_VideoInfo2))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_VideoInfo2");
            formatBlock = new VIDEOINFOHEADER2();
            read_VIDEOINFOHEADER2(data, (VIDEOINFOHEADER2)formatBlock);
        }
        else if (Arrays.equals(mediaType.mediaFormatType, FORMAT_MPEGVideo))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_MPEGVideo");
            formatBlock = new MPEG1VIDEOINFO();
            read_MPEG1VIDEOINFO(data, (MPEG1VIDEOINFO)formatBlock);
        }
        else if (Arrays.equals(mediaType.mediaFormatType, FORMAT_MPEG2Video))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_MPEG2Video");
            formatBlock = new MPEG2VIDEOINFO();
            read_MPEG2VIDEOINFO(data, (MPEG2VIDEOINFO)formatBlock);
        }
        else if (Arrays.equals(mediaType.mediaFormatType, FORMAT_WaveFormatEx))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_WaveFormatEx");
            formatBlock = new WAVEFORMATEX();
            read_WAVEFORMATEX(data, (WAVEFORMATEX)formatBlock);
        }
        else if (Arrays.equals(mediaType.mediaFormatType, FORMAT_None))
        {
            LogFacade.logVerbose(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_None");

            if (mediaType.mediaFormatByteCount > 0)
            {
                formatBlock = readBlock(data, mediaType.mediaFormatByteCount);
            }
            else
            {
                formatBlock = null;
            }
        }
        else
        {
            LogFacade.logWarningSimple(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: unrecognized format type" + " guid=" + Arrays.toString(mediaType.mediaFormatType));
            data.skip(mediaType.mediaFormatByteCount);
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<CTXMM_MEDIA_PROPERTY_TYPE> listMediaType = (ArrayList<CTXMM_MEDIA_PROPERTY_TYPE>)map.get("Property.Type");
        @SuppressWarnings("unchecked")
        ArrayList<Object> listMediaFormatBlock = (ArrayList<Object>)map.get("Property.FormatBlock");
        if (listMediaType == null)
        {
            listMediaType = new ArrayList<CTXMM_MEDIA_PROPERTY_TYPE>();
            map.put("Property.Type", listMediaType);
        }
        if (listMediaFormatBlock == null)
        {
            listMediaFormatBlock = new ArrayList<Object>();
            map.put("Property.FormatBlock", listMediaFormatBlock);
        }
        
        listMediaType.add(mediaType);
        listMediaFormatBlock.add(formatBlock);
    }
    
    /**
     * Parse the general identifier
     * 
     * @param data Stream containing the GUID
     * @throws IOException if there are problems reading from data
     */
    private void read_GUID(InputStream data, byte destBuffer[]) throws IOException
    {
        // swap endianness by reading bytes in this order:
        // 3 2 1 0 5 4 7 6 8 9 10 11 12 13 14 15

        // Read("IID", 16);
        data.read(destBuffer, 3, 1);
        data.read(destBuffer, 2, 1);
        data.read(destBuffer, 1, 1);
        data.read(destBuffer, 0, 1);
        data.read(destBuffer, 5, 1);
        data.read(destBuffer, 4, 1);
        data.read(destBuffer, 7, 1);
        data.read(destBuffer, 6, 1);
        data.read(destBuffer, 8, 8);
    }

    /**
     * Parse the audio parameters for the presented media samples
     * 
     * @param data Stream containing the audio info header data
     * @throws IOException if there are problems reading from data
     */
    private void read_WAVEFORMATEX(InputStream data, WAVEFORMATEX audioFormatInfo)
            throws IOException
    {
        // Read("wFormatTag", 2);
        audioFormatInfo.formatTag = LittleEndianUtils.readUInt16(data);
        
        // Read("nChannels", 2);        
        audioFormatInfo.channels = (short)LittleEndianUtils.readUInt16(data);

        // Read("nSamplesPerSec", 4);        
        audioFormatInfo.samplesPerSecond = LittleEndianUtils.readInt32(data);
        
        // Read("nAvgBytesPerSec", 4);        
        audioFormatInfo.averageBytesPerSecond = LittleEndianUtils.readInt32(data);
        
        // Read("nBlockAlign", 2);        
        audioFormatInfo.blockAlign = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("wBitsPerSample", 2);
        audioFormatInfo.bitsPerSample = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("cbSizeOfExtraData", 2);        
        audioFormatInfo.extraSize = (short)LittleEndianUtils.readUInt16(data);
        
        // If cbSizeOfExtraData is non-zero, the additional data immediately follows the
        // WAVEFORMATEX structure
        if (audioFormatInfo.extraSize > 0)
        {
            switch (audioFormatInfo.formatTag)
            {
                case 0x1610:
                    read_HEAACWAVEINFO(data, audioFormatInfo);
                    break;
                            
                case 0xFF:
                    byte[] configBytes = readBlock(data, audioFormatInfo.extraSize);
                    audioFormatInfo.extra = read_AudioSpecificConfig(configBytes);
                    break;
                
                case 0xFFFE:
                    read_WAVEFORMATEXTENSIBLE(data, audioFormatInfo);
                    break;
                
                default:
                    LogFacade.logError(LOG_CAT, "read_WAVEFORMATEX: unknown wFormatTag value=" + audioFormatInfo.formatTag);
                    data.skip(audioFormatInfo.extraSize);
                    break;
            }
        }
    }

    private void read_WAVEFORMATEXTENSIBLE(InputStream data, WAVEFORMATEX waveFormatEx)
            throws IOException
    {
        WAVEFORMATEXTENSIBLE waveExtraInfo = new WAVEFORMATEXTENSIBLE();
        
        // Read("wValidBitsPerSample", 2);
        waveExtraInfo.formatTag = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("dwChannelMask", 4);        
        waveExtraInfo.validBitsPerSample = LittleEndianUtils.readInt32(data);
        
        // Read("SubFormat", 16);
        read_GUID(data, waveExtraInfo.subFormat);
        
        waveFormatEx.extra = waveExtraInfo;
    }
    
    /**
     * Parse the video parameters for the presented media samples
     * 
     * @param data Stream containing the video info header data
     * @throws IOException if there are problems reading from data
     */
    private void read_VIDEOINFOHEADER(InputStream data, VIDEOINFOHEADER videoFormatInfo)
            throws IOException
    {
        // Read("rcSource.left", 4);
        videoFormatInfo.sourceRect.left = LittleEndianUtils.readInt32(data);  
        
        // Read("rcSource.top", 4);
        videoFormatInfo.sourceRect.top = LittleEndianUtils.readInt32(data);        
        
        // Read("rcSource.right", 4);
        videoFormatInfo.sourceRect.right = LittleEndianUtils.readInt32(data);
        
        // Read("rcSource.bottom", 4);
        videoFormatInfo.sourceRect.bottom = LittleEndianUtils.readInt32(data);
        
        // Read("rcTarget.left", 4);
        videoFormatInfo.targetRect.left = LittleEndianUtils.readInt32(data);  
        
        // Read("rcTarget.top", 4);
        videoFormatInfo.targetRect.top = LittleEndianUtils.readInt32(data);        
        
        // Read("rcTarget.right", 4);
        videoFormatInfo.targetRect.right = LittleEndianUtils.readInt32(data);
        
        // Read("rcTarget.bottom", 4);
        videoFormatInfo.targetRect.bottom = LittleEndianUtils.readInt32(data);
        
        // Read("bitRate", 4);
        videoFormatInfo.bitRate = LittleEndianUtils.readInt32(data);;
        
        // Read("bitErrorRate", 4);
        videoFormatInfo.errorRate = LittleEndianUtils.readInt32(data);;
        
        // Read("avgTimePerFrame", 8);
        videoFormatInfo.avgTimePerFrame = LittleEndianUtils.readInt64(data);
    
        read_BITMAPINFOHEADER(data, videoFormatInfo.bitmapHeader);
    }

    /**
     * Parse the video parameters for the presented media samples
     * 
     * @param data Stream containing the video info header data
     * @throws IOException if there are problems reading from data
     */
    private void read_VIDEOINFOHEADER2(InputStream data, VIDEOINFOHEADER2 videoFormatInfo)
            throws IOException
    {        
        // Read("rcSource.left", 4);
        videoFormatInfo.sourceRect.left = LittleEndianUtils.readInt32(data);  
        
        // Read("rcSource.top", 4);
        videoFormatInfo.sourceRect.top = LittleEndianUtils.readInt32(data);        
        
        // Read("rcSource.right", 4);
        videoFormatInfo.sourceRect.right = LittleEndianUtils.readInt32(data);
        
        // Read("rcSource.bottom", 4);
        videoFormatInfo.sourceRect.bottom = LittleEndianUtils.readInt32(data);
        
        // Read("rcTarget.left", 4);
        videoFormatInfo.targetRect.left = LittleEndianUtils.readInt32(data);  
        
        // Read("rcTarget.top", 4);
        videoFormatInfo.targetRect.top = LittleEndianUtils.readInt32(data);        
        
        // Read("rcTarget.right", 4);
        videoFormatInfo.targetRect.right = LittleEndianUtils.readInt32(data);
        
        // Read("rcTarget.bottom", 4);
        videoFormatInfo.targetRect.bottom = LittleEndianUtils.readInt32(data);
        
        // Read("bitRate", 4);
        videoFormatInfo.bitRate = LittleEndianUtils.readInt32(data);;
        
        // Read("bitErrorRate", 4);
        videoFormatInfo.errorRate = LittleEndianUtils.readInt32(data);;
        
        // Read("avgTimePerFrame", 8);
        videoFormatInfo.avgTimePerFrame = LittleEndianUtils.readInt64(data);
        
        // Read("interlaceFlags", 4);
        videoFormatInfo.interlaceFlags = LittleEndianUtils.readInt32(data);
        
        // Read("copyProtectFlags", 4);
        videoFormatInfo.copyProtectFlags = LittleEndianUtils.readInt32(data);
        
        // Read("pictAspectRatioX", 4);
        videoFormatInfo.pictAspectRatioX = LittleEndianUtils.readInt32(data);
        
        // Read("pictAspectRatioY", 4);
        videoFormatInfo.pictAspectRatioY = LittleEndianUtils.readInt32(data);
        
        // Read("controlFlags", 4);
        videoFormatInfo.controlFlags = LittleEndianUtils.readInt32(data);
        
        // Read("reserved", 4);
        videoFormatInfo.reserved = LittleEndianUtils.readInt32(data);
        
        read_BITMAPINFOHEADER(data, videoFormatInfo.bitmapHeader);
    }
    
    /**
     * Parse the bitmap header data associated with the media samples
     * 
     * @param data Stream containing the bitmap header data
     * @throws IOException if there are problems reading from data
     */
    private void read_BITMAPINFOHEADER(InputStream data, BITMAPINFOHEADER bitmapHeader) throws IOException
    {  
        // Read("bitmap.biSize", 4);
        bitmapHeader.biSize = (int)LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biWidth", 4);
        bitmapHeader.biWidth = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biHeight", 4);
        bitmapHeader.biHeight = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biPlanes", 2);
        bitmapHeader.biPlanes = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("bitmap.biBitCount", 2);
        bitmapHeader.biBitCount = (short)LittleEndianUtils.readUInt16(data);
        
        // Read("bitmap.biCompression", 4);
        bitmapHeader.biCompression = (int)LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biSizeImage", 4);
        bitmapHeader.biSizeImage = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biXPelsPerMeter", 4);
        bitmapHeader.biXPelsPerMeter = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biYPelsPerMeter", 4);
        bitmapHeader.biYPelsPerMeter = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biClrUsed", 4);
        bitmapHeader.biClrUsed = LittleEndianUtils.readInt32(data);
        
        // Read("bitmap.biClrImportant", 4);
        bitmapHeader.biClrImportant = LittleEndianUtils.readInt32(data);
    }

    /**
     * 
     * @param data Stream containing the null terminated string that is utf-16 encoded
     * @param fieldByteCount Total number of bytes of the field, including the null terminator
     * @return Null terminated String
     * @throws IOException if there are problems reading from data
     */
    private String read_NullTerminatedString(InputStream data, int fieldByteCount)
            throws IOException
    {
        String multimediaText = "";

        if (fieldByteCount > 0)
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(data));
            char text[] = new char[fieldByteCount];

            br.read(text, 0, fieldByteCount);
            for (int i = 0; i < fieldByteCount; i += 2)
            {
                multimediaText = multimediaText + (char)(text[i] + (text[i + 1] << 8));
            }

            // Remove the null terminator
            multimediaText = multimediaText.substring(0, multimediaText.indexOf('\0'));
        }

        return multimediaText;
    }

    /*
     * Send a control command from client to host, prefixed by a channel control header.
     */
    private void send_MMVD_CMD_CONTROL_C2H(long majorID, long minorID, int controlChannelType, List<ByteArrayOutputStream> commandData)
    {
        List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
        
        // wrap data to be sent as command body into CTXMMVD_CHANNEL_CONTROL_HEADER header and add to
        // input data for sendCommand utility method
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        data.add(header);
        LittleEndianUtils.writeInt32(header, (int)majorID);
        LittleEndianUtils.writeInt32(header, (int)minorID);
        int headerUnknownField = 12;
        LittleEndianUtils.writeInt16(header, (short)headerUnknownField);
        header.write(controlChannelType);
        header.write(0); // padding

        for (ByteArrayOutputStream chunk : commandData)
        {
            data.add(chunk);
        }
        
        try
        {
            sendCommand(135, data);
        }
        catch (IOException e)
        {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CONTROL_C2H: failed to send command, error=" + e);
        }
    }

    /**
     * Notify the server about the status change of the given Major Context
     * 
     * @param majorIdentifier Universal identifier of this major context exposed to all plug-ins
     * @param minorIdentifier Universal identifier of this minor context exposed to all plug-ins
     * @param contextState New state of the major context
     */
    void sendContextStatus(long majorIdentifier, long minorIdentifier, long contextState)
    {
        LogFacade.logVerbose(LOG_CAT, String.format(Locale.US, 
                "send_MMVD_CMD_CONTEXT_STATUS: called, majorId=%d, minorId=%d, status=%d",
                majorIdentifier, minorIdentifier, contextState));
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LittleEndianUtils.writeInt32(data, (int)majorIdentifier);
        LittleEndianUtils.writeInt32(data, (int)minorIdentifier);
        LittleEndianUtils.writeInt32(data, (int)contextState);
        try
        {
            sendCommand(130, data);
        }
        catch (IOException e)
        {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CONTEXT_STATUS: failed to send command, error=" + e);
        }
    }

    /**
     * Respond to an MMVD_CMD_CREATE_CONTEXT_REQUEST without elements
     * 
     * @param majorId Major identifier that was sent in the associated context request
     * @param minorId Minor identifier that was sent in the associated context request
     * @param status The status of the create context operation
     * @param elementFlags Response flags
     */
    void sendCreateContextResponse(long majorId, long minorId, long status, int elementFlags)
    {
        LogFacade.logVerbose(LOG_CAT, String.format(Locale.US,
                "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE: called, majorId=%d, minorId=%d, status=%d",
                majorId, minorId, status));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LittleEndianUtils.writeInt32(data, (int)majorId);
        LittleEndianUtils.writeInt32(data, (int)minorId);
        LittleEndianUtils.writeInt32(data, (int)status);
        LittleEndianUtils.writeInt32(data, elementFlags);

        try
        {
            sendCommand(129, data);
        }
        catch (IOException e)
        {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE: failed to send command, error=" + e);
        }
    }

    /**
     * Respond to an MMVD_CMD_CREATE_CONTEXT_REQUEST
     * 
     * @param majorIdentifier Major identifier that was sent in the associated context request
     * @param minorIdentifier Minor identifier that was sent in the associated context request
     * @param contextStatus The status of the create context operation
     * @param flags Response flags
     * @param numElements The number of elements to follow
     * @param elements List containing the context creation response elements
     */
    void sendCreateContextResponseEx(long majorIdentifier, long minorIdentifier, long contextStatus, int flags, int numElements,
                                     List elements)
    {
        LogFacade.logVerbose(LOG_CAT, String.format(Locale.US, 
                                                    "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: called, majorId=%d, minorId=%d, status=%d, elementCount=%d",
                                                    majorIdentifier, minorIdentifier, contextStatus, numElements));
        
        List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
        
        // wrap data to be sent as command body into CTXMMVD_CREATE_CONTEXT_RESPONSE_EX header and add to
        // input data for sendCommand utility method
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        data.add(header);
        LittleEndianUtils.writeInt32(header, (int)majorIdentifier);
        LittleEndianUtils.writeInt32(header, (int)minorIdentifier);
        LittleEndianUtils.writeInt32(header, (int)contextStatus);
        LittleEndianUtils.writeInt32(header, flags);
        int unknownHeaderField = 20;
        LittleEndianUtils.writeInt16(header, (short)unknownHeaderField);
        header.write(numElements);
        header.write(0); // padding
        
        for (ByteArrayOutputStream element : (List<ByteArrayOutputStream>)elements)
        {
            data.add(element);
        }        
        
        try
        {
            sendCommand(134, data);
        }
        catch (IOException e)
        {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to send command, error=" + e);
        }
    }

    /**
     * Send video stream property information to the server
     * 
     * @param majorIdentifier Major identifier that was sent in the associated context request
     * @param minorIdentifier Minor identifier that was sent in the associated context request
     * @param totalTime Total duration of the media presentation
     * @param flags Describes the characteristics of the source entity
     * @param hasVideo Whether or not this media stream will present a video feed
     * @param hasAudio Whether or not this media stream will present a audio stream
     */
    void sendStreamInfoResponse(long majorIdentifier, long minorIdentifier, long totalTime,
                                long flags, boolean hasVideo, boolean hasAudio, int videoWidth, int videoHeight)
    {
        LogFacade.logVerbose(LOG_CAT, String.format(Locale.US, 
                                                    "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX(CSF): called, majorId=%d, minorId=%d, hnsDuration=%d, characteristics=%d, hasVideo=%b, hasAudio=%b, videoWidth=%d, videoHeight=%d",
                                                    majorIdentifier, minorIdentifier, totalTime, flags, hasVideo, hasAudio, videoWidth, videoHeight));

        List<ByteArrayOutputStream> data;
        List<MMVdElement> elements = new ArrayList<MMVdElement>();
       
        // Duration /////////////////////////
        MMVdElement durationElement = new MMVdElement(6L);
        
        ByteArrayOutputStream durationData = new ByteArrayOutputStream();
        
        long duration = totalTime; // total duration of all samples
        // current position within the media is always sent as 0
        long currentTime = 0;
        LittleEndianUtils.writeInt64(durationData, currentTime);
        LittleEndianUtils.writeInt64(durationData, duration);
        
        // presentation rate
        float rate = 1.0f;
        write_Float(durationData, rate);
        
        durationElement.addData(durationData);
        elements.add(durationElement);
        
        // Characteristics //////////////////
        MMVdElement characteristicsElement = new MMVdElement(7L);
        
        ByteArrayOutputStream characteristicsData = new ByteArrayOutputStream();
        
        LittleEndianUtils.writeInt32(characteristicsData, (int)flags);
        characteristicsElement.addData(characteristicsData);
        
        elements.add(characteristicsElement);
        
        // Media type elements for video and audio ////////////////////
        if (hasVideo)
        {
            MMVdElement majorTypeElement = new MMVdElement(1L);
            ByteArrayOutputStream majorTypeData = new ByteArrayOutputStream();
            try {
            write_CTXMM_MEDIA_PROPERTY_TYPE(majorTypeData,
                                            MEDIATYPE_Video,
                                            MEDIASUBTYPE_CtxProxyStream,
                                            FORMAT_VideoInfo,
                                            88,
                                            0,
                                            0,
                                            0);
            } catch (IOException e) {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write video CTXMM_MEDIA_PROPERTY_TYPE, error=" + e);
            }
            write_VIDEOINFOHEADER(majorTypeData, videoWidth, videoHeight);
           
            majorTypeElement.addData(majorTypeData);
            elements.add(majorTypeElement);
        }
        if (hasAudio)
        {
            MMVdElement audioMajorTypeElement = new MMVdElement(1L);
            ByteArrayOutputStream audioMajorTypeData = new ByteArrayOutputStream();
            try {
            write_CTXMM_MEDIA_PROPERTY_TYPE(audioMajorTypeData,
                                            MEDIATYPE_Audio,
                                            MEDIASUBTYPE_CtxProxyStream,
                                            FORMAT_WaveFormatEx,
                                            18,
                                            0,
                                            0,
                                            0);
            } catch (IOException e) {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write audio CTXMM_MEDIA_PROPERTY_TYPE, error=" + e);
            }
            
            write_WAVEFORMATEX(audioMajorTypeData);                                            

            audioMajorTypeElement.addData(audioMajorTypeData);
            elements.add(audioMajorTypeElement);
        }

       
        data = new ArrayList<ByteArrayOutputStream>();
        
        // pack the existing elements in the list called data
        for (MMVdElement element : elements)
        {
            for (ByteArrayOutputStream chunk : element.getData())
            {
                data.add(chunk);
            }
        }
        
        sendCreateContextResponseEx(majorIdentifier, minorIdentifier, 0L, 0, elements.size(), data);
    }

    private void write_BITMAPINFOHEADER(ByteArrayOutputStream os,
                                        int videoWidth,
                                        int videoHeight)
    {        
        LittleEndianUtils.writeInt32(os, 0); // long biSize;
        LittleEndianUtils.writeInt32(os, videoWidth); // long biWidth;
        LittleEndianUtils.writeInt32(os, videoHeight); // long biHeight;
        LittleEndianUtils.writeInt16(os, (short)0); // short biPlanes;
        LittleEndianUtils.writeInt16(os, (short)0); // short biBitCount
        LittleEndianUtils.writeInt32(os, 0); // long biCompression;
        LittleEndianUtils.writeInt32(os, 0); // long biSizeImage;
        LittleEndianUtils.writeInt32(os, 0); // long biXPelsPerMeter;
        LittleEndianUtils.writeInt32(os, 0); // long biYPelsPerMeter;
        LittleEndianUtils.writeInt32(os, 0); // long biClrUsed;
        LittleEndianUtils.writeInt32(os, 0); // long biClrImportant;
    }

    private void write_CTXMM_MEDIA_PROPERTY_TYPE(ByteArrayOutputStream os,
                                                 byte majorMediaType[],
                                                 byte minorMediaType[],
                                                 byte mediaFormatType[],
                                                 int mediaFormatByteCount,
                                                 int temporalCompression,
                                                 int fixedSizeSamples,
                                                 int sampleByteCount) throws IOException
    {
        write_GUID(os, majorMediaType);
        write_GUID(os, minorMediaType);
        write_GUID(os, mediaFormatType);
        LittleEndianUtils.writeInt32(os, mediaFormatByteCount);
        LittleEndianUtils.writeInt32(os, temporalCompression);
        LittleEndianUtils.writeInt32(os, fixedSizeSamples);
        LittleEndianUtils.writeInt32(os, sampleByteCount);

    }

    private void write_Float(ByteArrayOutputStream o, float f)
    {
        LittleEndianUtils.writeInt32(o, Float.floatToIntBits(f));
    }

    private void write_GUID(ByteArrayOutputStream os, byte mediaType[])
    {
        os.write(mediaType[3]);
        os.write(mediaType[2]);
        os.write(mediaType[1]);
        os.write(mediaType[0]);
        os.write(mediaType[5]);
        os.write(mediaType[4]);
        os.write(mediaType[7]);
        os.write(mediaType[6]);
        os.write(mediaType[8]);
        os.write(mediaType[9]);
        os.write(mediaType[10]);
        os.write(mediaType[11]);
        os.write(mediaType[12]);
        os.write(mediaType[13]);
        os.write(mediaType[14]);
        os.write(mediaType[15]);
    }

    /**
     * Write an empty VIDEOINFOHEADER with the given bitmap dimensions
     * 
     * @param os Stream to write to
     */
    private void write_VIDEOINFOHEADER(ByteArrayOutputStream os,
                                       int videoWidth,
                                       int videoHeight)
    {
        LittleEndianUtils.writeInt32(os, 0); // long rcSource_left;
        LittleEndianUtils.writeInt32(os, 0); // long rcSource_top;
        LittleEndianUtils.writeInt32(os, 0); // long rcSource_right
        LittleEndianUtils.writeInt32(os, 0); // long rcSource_bottom
        LittleEndianUtils.writeInt32(os, 0); // long rcTarget_left
        LittleEndianUtils.writeInt32(os, 0); // long rcTarget_top
        LittleEndianUtils.writeInt32(os, 0); // long rcTarget_right
        LittleEndianUtils.writeInt32(os, 0); // long rcTarget_bottom
        LittleEndianUtils.writeInt32(os, 0); // long dwBitRate
        LittleEndianUtils.writeInt32(os, 0); // long dwBitErrorRate
        LittleEndianUtils.writeInt64(os, 0); // LONGLONG AvgTimePerFrame;
        // BITMAPINFOHEADER
        write_BITMAPINFOHEADER(os, videoWidth, videoHeight);

    }

    /**
     * Write an empty WAVEFORMATEX
     * 
     * @param os Stream to write to
     */
    private void write_WAVEFORMATEX(ByteArrayOutputStream os)
    {
        LittleEndianUtils.writeInt16(os, (short)0);  // WORD wFormatTag
        LittleEndianUtils.writeInt16(os, (short)0);  // WORD nChannels
        LittleEndianUtils.writeInt32(os, 0);         // DWORD nSamplesPerSec;
        LittleEndianUtils.writeInt32(os, 0);         // DWORD nAvgBytesPerSec;
        LittleEndianUtils.writeInt16(os, (short)0);  // WORD nBlockAlign;
        LittleEndianUtils.writeInt16(os, (short)0);  // WORD wBitsPerSample;
        LittleEndianUtils.writeInt16(os, (short)0);  // WORD cbSize;
    }
    
    /**
     * Send the media sample to the server
     * 
     * @param majorIdentifier Major identifier that was sent in the associated context request
     * @param minorIdentifier Minor identifier that was sent in the associated context request
     * @param bsrt Media data intended for presentation
     */
    public void send_MMVD_CMD_TRANSMIT_C2H(final long majorIdentifier, final long minorIdentifier, final byte[] bsrt) throws IOException
    {
        List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
        
        // wrap data to be sent as command body into CTXMMVD_TRANSMIT header and add to
        // input data for sendCommand utility method
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        data.add(header);
        LittleEndianUtils.writeInt32(header, (int)majorIdentifier);
        LittleEndianUtils.writeInt32(header, (int)minorIdentifier);
        int headerUnknownField = 12;
        LittleEndianUtils.writeInt16(header, (short)headerUnknownField);
        header.write(1);
        header.write(0); // padding
        
        int length = bsrt.length;
        
        // create CTXMM_Media_Sample element value
        MMVdElement value = new MMVdElement(0L);
        ByteArrayOutputStream mediaSample = new ByteArrayOutputStream();
        int dwStartTime = 0, dwEndTime = 0;
        long msStartTime = 0, msEndTime = 0;
        int dwSampleFlags = 0, dwSampleSize = length;
        
        LittleEndianUtils.writeInt32(mediaSample, dwStartTime); // startTime
        LittleEndianUtils.writeInt32(mediaSample, dwEndTime); // endTime
        LittleEndianUtils.writeInt64(mediaSample, msStartTime); // mediaStartTime
        LittleEndianUtils.writeInt64(mediaSample, msEndTime); // mediaEndTime
        LittleEndianUtils.writeInt32(mediaSample, dwSampleFlags); // sampleFlags
        LittleEndianUtils.writeInt32(mediaSample, dwSampleSize); // sampleSize of data sent
        mediaSample.write(bsrt, 0, dwSampleSize); // MediaSample data bsrt of length dwSampleSize
        
        value.addData(mediaSample);

        // add values (CTXMM_Media_Sample values) to data wrapped together with channel control header
        for (ByteArrayOutputStream chunk : value.getData())
        {
            data.add(chunk);
        }
        
        sendCommandWithPacketSplit(133, data);
    }
    
    private void sendCommandWithPacketSplit(int command, List<ByteArrayOutputStream> data)
            throws IOException
    {
        // join data from all command data chunks
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int commandBodySize = 0;
        for (ByteArrayOutputStream chunk : data)
        {
            bos.write(chunk.toByteArray());
            commandBodySize += chunk.size();
        }
        byte[] lastCommandBody = bos.toByteArray();
                
        int maxCommandDataSize = 4500;
        int lastCommandDataSize = commandBodySize % maxCommandDataSize;
        int numberOfPackets = commandBodySize / maxCommandDataSize + ((lastCommandDataSize != 0) ? 1 : 0);
        int dataIndex = 0;

        for (int i = 0; i < numberOfPackets; i++)
        {
            boolean isLast = (i + 1) == numberOfPackets;
            int commandDataSize = (isLast && lastCommandDataSize != 0) ? lastCommandDataSize : maxCommandDataSize;
            int fullCommandSize = 4 + commandDataSize;
            ByteArrayOutputStream packet = new ByteArrayOutputStream(fullCommandSize);
            LittleEndianUtils.writeInt16(packet, (short)fullCommandSize);
            packet.write(command);
            // flag 1 marks that more packets follow
            packet.write(isLast ? 0 : 1);            
            packet.write(lastCommandBody, dataIndex, commandDataSize);
            dataIndex += commandDataSize;
            vStream.writeBytes(packet.toByteArray(), 0, packet.size());
        }
    }
    
    /**
     * Send a set of details describing the features that the virtual driver supports
     * 
     * @param secondsToBuffer Playback buffer's length(in seconds)
     * @param majorTypeBitMask Describes the supported major types
     * @param caps List containing the capability response elements
     */
    private void send_MMVD_CMD_BIND_RESPONSE(long secondsToBuffer, long majorTypeBitMask, List<Integer> caps)
            throws IOException
    {
        // make a list of data elements to be sent
        List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
        
        // convert caps list of ints into list of MMVdElement objects and pack data chunks
        // into MMVdElements
        List<MMVdElement> elements = new ArrayList<MMVdElement>();
        byte elementCount = 0;

        for (Integer cap : caps)
        {
            long value;
            
            int capability = cap.intValue();
            MMVdElement element = new MMVdElement(capability);
            ByteArrayOutputStream valueData = new ByteArrayOutputStream();
            
            switch(capability)
            {
                case 0: // seconds to buffer
                    value = secondsToBuffer;
                    LittleEndianUtils.writeInt32(valueData, (int)value);
                    break;
                    
                case 1: // major type bit mask
                    value = majorTypeBitMask;
                    LittleEndianUtils.writeInt32(valueData, (int)value);
                    break;
                  
                case 3:
                    // one byte value
                    valueData.write(0);
                    break;

                case 4:
                    // one byte value
                    valueData.write(0);
                    break;
                    
                case 5:
                    // one byte value
                    valueData.write(0);
                    break;

                case 6:
                    // two byte value
                    valueData.write(0);
                    valueData.write(0);
                    break;
                    
                default:
                    // other possible values are just skipped for now 
                    continue;
            }
           
            element.addData(valueData);
            
            elements.add(element);
            elementCount++;
        }
        
        // command is of type MMVD_BIND_CAPABILITY_HEADER and is needed even if elements list is empty
        int headerUnknownField = 4;
        
        ByteArrayOutputStream capabilitiesHeader = new ByteArrayOutputStream(4);
        LittleEndianUtils.writeInt16(capabilitiesHeader, (short)headerUnknownField);
        capabilitiesHeader.write(elementCount);
        capabilitiesHeader.write(0); // padding1
        data.add(capabilitiesHeader);
        
        // add values (MMVD_BIND_CAPABILITY_ELEMENT values) to data
        for (MMVdElement element : elements)
        {
            for (ByteArrayOutputStream chunk : element.getData())
            {
                data.add(chunk);
            }
        }
        
        sendCommand(128, data);
        LogFacade.logVerbose(LOG_CAT, "send_MMVD_CMD_BIND_RESPONSE: called");
    }

    /**
     * Send a command over the virtual channel
     * 
     * @param command type of the command
     * @param data list of packet chunks to be send as part of command
     * @throws IOException if there are problems writing to stream
     */
    private void sendCommand(int command, List<ByteArrayOutputStream> data) throws IOException
    {
        int commandSize = 4;

        // calculate overall command size
        for (ByteArrayOutputStream os : data)
        {
            commandSize += os.size();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(commandSize);
        
        // write header into data stream
        LittleEndianUtils.writeInt16(bos, (short)commandSize);
        bos.write(command);
        bos.write(0);

        // write packet chunks into data stream
        for (ByteArrayOutputStream os : data)
        {
            bos.write(os.toByteArray());
        }

        vStream.writeBytes(bos.toByteArray(), 0, bos.size());
    }
    
    private void sendCommand(int command, ByteArrayOutputStream data) throws IOException
    {
        int commandSize = 4 + data.size();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(commandSize);
        
        // write header into data stream
        LittleEndianUtils.writeInt16(bos, (short)commandSize);
        bos.write(command);
        bos.write(0);

        bos.write(data.toByteArray());

        vStream.writeBytes(bos.toByteArray(), 0, bos.size());
    }

    @Override
    public void addInitResponseData(PatchableOutputStream pStream)
    {
        LittleEndianUtils.writeInt16(pStream, (short)MAX_PACKET_SIZE);
        LogFacade.logInfo(LOG_CAT, "addInitResponseData: " + "Setting maximum packet size for multimedia virtual driver communication. " + "MaxDataSize=" + MAX_PACKET_SIZE);
    }

    @Override
    public void setStack(SessionStack sourceStack)
    {
        super.setStack(sourceStack);
    }

    public void setActivityContext(ReceiverViewActivity activityContext)
    {
        this.mActivityContext = activityContext;
    }

    public Context getActivityContext()
    {
        return mActivityContext;
    }

    /**
     * Remove the given major context and release it
     * 
     * @param majorId - Major ID of the context to remove
     */
    public static void removeMajorContext(long majorId)
    {
        if(sMediaContexts.containsKey(majorId))
        {
            MajorContext major = sMediaContexts.get(majorId);
            sMediaContexts.remove(Long.valueOf(majorId));
            major.release();            
        }
        else
        {
            LogFacade.logError(LOG_CAT, "removeMajorContext:  MajorContext not found, majorId=" + majorId);
        }
    }

    /**
     * Send a control element of type 13 carrying two 64 bit time values to the server
     */
    void sendMediaControlTimes(long majorId, long minorId, long firstTime, long secondTime)
    {
        MMVdElement element = new MMVdElement(13L);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        LittleEndianUtils.writeInt64(data, firstTime);
        LittleEndianUtils.writeInt64(data, secondTime);
        element.addData(data);

        List<ByteArrayOutputStream> payload = new ArrayList<ByteArrayOutputStream>();
        for (ByteArrayOutputStream chunk : element.getData())
        {
            payload.add(chunk);
        }

        send_MMVD_CMD_CONTROL_C2H(majorId, minorId, 1, payload);
    }

    public Context getAndroidContext()
    {
        return mAndroidContext;
    }

    CameraPermissionHelper createCameraPermissionHelper() {
        return new CameraPermissionHelper(
                mActivityContext,
                getSessionInfo(),
                grantResultCode -> proceedWithWebcamVDConfiguration(grantResultCode, false)
        );
    }

    /**
     * Send Response to HDX Server for CREATE_CONTEXT_REQUEST with allocator info.
     *
     * @param majorId - Major identifier that was sent in the associated context request
     * @param minorId - Minor identifier that was sent in the associated context request
     */
    void sendVideoAllocatorResponse(long majorId, long minorId)
    {
        int bufferSize = (WebcamPlayer.WEBCAM_DEFAULT_WIDTH * WebcamPlayer.WEBCAM_DEFAULT_HEIGHT * 3);
        List<MMVdElement> elements = new ArrayList<MMVdElement>();
        List<ByteArrayOutputStream> payload = new ArrayList<ByteArrayOutputStream>();
        MMVdElement allocatorElement = new MMVdElement(0L);
        ByteArrayOutputStream allocatorData = new ByteArrayOutputStream();

        int numOfBuffers = 8;
        int bufferByteCount = bufferSize;
        int alignmentByteCount = 1;
        int prefixByteCount = 0;
        LittleEndianUtils.writeInt32(allocatorData, numOfBuffers);
        LittleEndianUtils.writeInt32(allocatorData, bufferByteCount);
        LittleEndianUtils.writeInt32(allocatorData, alignmentByteCount);
        LittleEndianUtils.writeInt32(allocatorData, prefixByteCount);
        allocatorElement.addData(allocatorData);
        elements.add(allocatorElement);

        // Media format
        MMVdElement mediaTypeElement = new MMVdElement(1L);
        ByteArrayOutputStream mediaTypeData = new ByteArrayOutputStream();
        try {
            write_CTXMM_MEDIA_PROPERTY_TYPE(mediaTypeData,
                    MEDIATYPE_Video,
                    MEDIASUBTYPE_H264_U,
                    FORMAT_VideoInfo,
                    88,
                    0,
                    0,
                    0);
           } catch (IOException e) {
            LogFacade.logError(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write video CTXMM_MEDIA_PROPERTY_TYPE, error=" + e);
           }
        write_VIDEOINFOHEADER(mediaTypeData, WebcamPlayer.WEBCAM_DEFAULT_WIDTH, WebcamPlayer.WEBCAM_DEFAULT_HEIGHT);
        mediaTypeElement.addData(mediaTypeData);
        elements.add(mediaTypeElement);


        // pack the existing elements in the list called data
        for (MMVdElement element : elements)
        {
            for (ByteArrayOutputStream chunk : element.getData())
            {
                payload.add(chunk);
            }
        }
        LogFacade.logVerbose(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX_C2H with allocator=" + allocatorElement + " media type=" + mediaTypeElement);
        sendCreateContextResponseEx(majorId, minorId, 0L, bufferSize, elements.size(), payload);
    }

    public void setWebcamPlayer(WebcamPlayer webcamPlayer)
    {
        this.webcamPlayer = webcamPlayer;
    }

    public WebcamPlayer getWebcamPlayer()
    {
        return webcamPlayer;
    }

    /**
     * Store the camera permission result and, when requested, update the CST access with it
     *
     * @param grantResultCode - Result of Request Permission
     * @param retry - Whether the CST access should be updated
     */
    public void proceedWithWebcamVDConfiguration(int grantResultCode, boolean retry)
    {
        isCameraPermissionGrantedByUser = grantResultCode == 1 ? true : false;
        if(retry)
        {
            if (cameraPermissionHelper != null) {
                cameraPermissionHelper.updateCSTAccessBasedOnAndroidPermission(grantResultCode);
            }
        }
    }

    public boolean isCameraPermissionGrantedByUser()
    {
        return isCameraPermissionGrantedByUser;
    }

    // reads a block of the given size, which must fit in the remaining data
    private static byte[] readBlock(InputStream data, long byteCount) throws IOException
    {
        if (byteCount < 0 || byteCount > data.available())
        {
            throw new IOException("Invalid block size " + byteCount);
        }
        byte[] block = new byte[(int) byteCount];
        data.read(block);
        return block;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
