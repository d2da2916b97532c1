/*
 * Runs the client end of the CTXTUI channel. processCommand reads a TuiCommandHeader and
 * dispatches on its command id. A bind request consumes the capability list and answers with a
 * bind response, and a bind commit only consumes the list. A UI message is parsed by TuiUiMessage
 * and handed to the logon dialog callback, and other ids do nothing. The same callback, set
 * through setLogonDialogCallback, is told when the driver starts and when it shuts down.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.gui.logondialog.LogonDialogHost;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public final class TuiVirtualDriver extends VirtualDriver
{
	private static final String TAG = "TuiVirtualDriver";

	private static final String CTXTUI_VIRTUAL_CHANNEL_NAME = "CTXTUI";

    /* Command IDs */
    private static final int TUICIVD_CMD_BIND_REQUEST = 0;
    private static final int TUICIVD_CMD_BIND_COMMIT = 1;
    private static final int TUICIVD_CMD_UI_MSG_REQUEST = 2;
    /**
     * Only sent by this driver, in sendBindResponse; it is never dispatched on.
     */
    private static final int TUICIVD_CMD_BIND_RESPONSE = 0x80;

    public static final int PACKET_HEADER_SIZE = 4;
    /**
     * Must be set before a UI message arrives, because processUiMessage calls it without a null
     * check, unlike driverStart and driverShutdown.
     */
    private LogonDialogHost m_logonDialogCallback;

    /**
     * Shared by every instance and passed to the superclass constructor.
     */
    private static VirtualDriverParameters m_vdParameters = new VirtualDriverParameters(
        "Transparent User Interface Virtual Channel",
        1, 1, CTXTUI_VIRTUAL_CHANNEL_NAME, 8192, 1, 0);

    public TuiVirtualDriver()
    {
        super(m_vdParameters);
    }

	@Override
    public void initialize(Profile profile) throws ModuleException
    {
    }

	/**
	 * Reads the capability list and discards it. It skips from the list header to the blocks by
	 * the list size minus the blocks offset. Then, for each of the N blocks, it reads the block
	 * header and skips the rest of the block, its size less 4.
	 */
	private void consumeCapabilitiesPacket() throws EOFException
    {
        final VDCapList capList = VDCapList.createFromWire(vStream);
        vStream.skipBytes(capList.getSize() - capList.getOCapBlocks());
        for (int i = 0; i < capList.getNCapBlocks(); ++i)
        {
            final VDCapHead capHead = VDCapHead.createFromWire(vStream);
            vStream.skipBytes(capHead.getCapSize() - 4);
        }
    }

    private void processBindCommit(TuiCommandHeader commandHeader) throws EOFException
    {
        consumeCapabilitiesPacket();
    }

    private void processBindRequest(TuiCommandHeader commandHeader) throws EOFException
    {
        consumeCapabilitiesPacket();
        sendBindResponse();
    }

    private void processUiMessage(TuiCommandHeader commandHeader) throws EOFException
    {
    	try{
	    	TuiUiMessage tuiUiMessage = TuiUiMessage.createFromStream(vStream, commandHeader);
	        StringElementBlock statusString = tuiUiMessage.getStatusStringInformation();
	        ProgressBarElementBlock progressBarElement = tuiUiMessage.getProgressBarInformation();
	        // With no progress bar the position passed is 100, and with no text element the status
	        // string is null.
	        m_logonDialogCallback.onLogonDialogMessage( tuiUiMessage.getAppName(), 
	        		(statusString != null) ? statusString.getStatusString() : null, 
	        				(progressBarElement != null) ? progressBarElement.getCurrentPos() : 100);
	        return;
    	} catch (UnsupportedEncodingException e) {
    		LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
    		throw new EOFException();
    	}catch (VirtualChannelParseException e){
    		throw new EOFException();
    	}
    }

    private void sendBindResponse()
    {
        VDCapList vdCapList = new VDCapList(0);
        // The header's byte count is the capability list size alone, excluding the 4 header bytes,
        // which are added when the buffer is sized.
        TuiCommandHeader header = new TuiCommandHeader(vdCapList.getSize(), TUICIVD_CMD_BIND_RESPONSE);
        
        byte[] buffer = new byte[PACKET_HEADER_SIZE + vdCapList.getSize()];
        int offset = header.serialize(buffer, 0);
        vdCapList.serialize(buffer, offset);

        vStream.writeBytes(buffer, 0, buffer.length);
        vStream.flush();
    }

    @Override
    protected void driverShutdown()
    {
    	LogFacade.logInfo(TAG, "TuiVirtualDriver shutdown: Releasing resources and finalizing operations.");
    	if (m_logonDialogCallback != null) {
    		m_logonDialogCallback.onDriverShutdown();
    	}
	}

    @Override
    protected void driverStart()
    {
    	LogFacade.logInfo(TAG, "TuiVirtualDriver starting: Initializing resources and preparing for operation.");
    	if (m_logonDialogCallback != null) {
    		m_logonDialogCallback.onDriverStart();
    	}
	}
    
	@Override
	protected void processCommand() throws Exception
	{
		TuiCommandHeader commandHeader = TuiCommandHeader.createFromStream(vStream);
        int commandId = commandHeader.getCommandId();

        // Ids other than the three below fall through with nothing more read.
        switch(commandId)
        {
        case TUICIVD_CMD_BIND_REQUEST:
            processBindRequest(commandHeader);
            break;
        case TUICIVD_CMD_BIND_COMMIT:
            processBindCommit(commandHeader);
            break;
        case TUICIVD_CMD_UI_MSG_REQUEST:
            processUiMessage(commandHeader);
            break;
        }
	}
	
	public void setLogonDialogCallback(LogonDialogHost logonDialogCallback) {
		m_logonDialogCallback = logonDialogCallback;
	}
}
