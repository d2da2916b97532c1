/*
 * Builds and sends the reply to a viewport-origin query: a command header with code 99 and the
 * caller's transaction id, then the origin coordinates and flags from a ViewportOriginInfo,
 * written to the virtual stream as one packet.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplayViewportOriginGetResponse
{
	private int					m_transactionId;
	/**
	 * Body is 14 bytes: two fixed 2-byte words, 4-byte x and y, and 2-byte flags (2+2+4+4+2).
	 */
	private final int 			COMMAND_SIZE = VdCommandHeader.HEADER_SIZE + 14; 
	private VirtualStream		m_vStream;
	private ViewportOriginInfo	m_viewportOriginInfo;

	public MRVCCmdDisplayViewportOriginGetResponse(VirtualStream vStream,
												   int           transactionId,
												   ViewportOriginInfo viewportOriginInfo)
	{
		m_vStream 		  = vStream;
		m_transactionId   = transactionId;
		m_viewportOriginInfo = viewportOriginInfo;
	}
    /**
     *  Sends out DISPLAY_VIEWPORT_ORIGIN_GET-RESPONSE message
     */
	public void send()
	{
    	byte[] packet = new byte[COMMAND_SIZE];

    	int offset = 0;
    	offset = VdCommandHeader.serialize(packet, offset, COMMAND_SIZE,
									       99, 
									       m_transactionId); 
    
    	// Two fixed 2-byte words come before the origin fields.
    	offset = ArrayWriter.writeInt2(packet, offset, 0);
        offset = ArrayWriter.writeInt2(packet, offset, 5); 		

        offset = ArrayWriter.writeInt4(packet, offset, m_viewportOriginInfo.getX());
        offset = ArrayWriter.writeInt4(packet, offset, m_viewportOriginInfo.getY());
    	offset = ArrayWriter.writeInt2(packet, offset, m_viewportOriginInfo.getViewportFlags());

    	// Without a stream nothing is sent.
    	if(null != m_vStream)
    		m_vStream.writeBytes(packet, 0, COMMAND_SIZE);
    		
	}
}
