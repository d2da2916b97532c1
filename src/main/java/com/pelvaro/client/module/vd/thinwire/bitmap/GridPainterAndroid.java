package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.hdx.client.EventData;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

/**
 * Grid painter that flushes dirty blocks of the frame buffer to the session canvas.
 */

final class GridPainterAndroid extends GridPainter 
{
	public GridPainterAndroid(FrameBuffer pBuffer, int inpWidth, int height, MobileSessionCanvas pPanel) 
	{
		// Width is passed as the line skip, so the buffer is read with no row padding.
		super(pBuffer, inpWidth, inpWidth, height, pPanel);
	}	

	@Override
	public void actionPerformed(EventData pEventData) 
	{
		// Any host event marks the whole screen dirty.
		this.invalidate(0, 0, width, height);
	}

	@Override
	protected void flushBlock(int x, int y, int pWidth, int pHeight) 
	{
		// Passes the full base pixel array with screen dimensions so the canvas can find the block
		// by offset.
		connection.updatePixels(x,  y, pWidth, pHeight, width, height, buffer.getBasePixels());		
	}	
}
