/*
 * Builds and sends the reply to a display-viewport query: a fixed-size packet of a command header
 * followed by the zoom settings and the server and client viewport rectangles taken from a
 * ViewportInfo. The whole packet is filled in one call to send, using offsets returned by each
 * write, then written to the virtual stream in a single piece.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplayViewportGetResponse
{
	private int					m_transactionId;
	/**
	 * Body is 40 bytes: four 2-byte fields (8) plus eight 4-byte rectangle coordinates (32).
	 */
	private final int 			COMMAND_SIZE = VdCommandHeader.HEADER_SIZE + 40; 
	private VirtualStream		m_vStream;
	private ViewportInfo		m_viewportInfo;

	public MRVCCmdDisplayViewportGetResponse(VirtualStream vStream, int transactionId, ViewportInfo viewportInfo)
	{
		m_vStream 		  = vStream;
		m_transactionId   = transactionId;
		m_viewportInfo    = viewportInfo;
	}
    /**
     * Sends out DISPLAY_VIEWPORT_GET-RESPONSE message 
     */
	public void send()
	{
    	byte[] packet = new byte[COMMAND_SIZE];

    	int offset = 0;
    	// The header records the full packet size, command code 100 and the caller's transaction
    	// id.
    	offset = VdCommandHeader.serialize(packet, offset, COMMAND_SIZE,
									       100, m_transactionId); 
    
    	offset = ArrayWriter.writeInt2(packet, offset, 0);
        offset = ArrayWriter.writeInt2(packet, offset, 5); 		

    	offset = ArrayWriter.writeInt2(packet, offset, m_viewportInfo.getFieldFlags());
    	offset = ArrayWriter.writeInt2(packet, offset, m_viewportInfo.getZoomFactor());

    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().left);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().top);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().right);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().bottom);
   
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().left);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().top);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().right);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().bottom);
    		
    	
    	// With no stream the packet is built but discarded.
    	if(null != m_vStream)
    		m_vStream.writeBytes(packet, 0, COMMAND_SIZE);
    		
	}
}
