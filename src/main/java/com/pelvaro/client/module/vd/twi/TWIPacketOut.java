/*
 * Builds outgoing window-control packets and hands each finished byte array to the processor's
 * writeBytes. Every packet is one type byte, then a two-byte payload length written by
 * Marshall.writeInt2, then the payload. Each call assembles its packet in a fresh
 * ByteArrayOutputStream, so no buffer is shared between calls. Some state changes, such as set
 * position, focus, close and restore, use dedicated packets. Maximize, minimize, the system menu
 * and tray events instead go through writeSendMessage, which forwards a window message with its
 * two parameters and a timeout.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.util.Marshall;

import java.io.ByteArrayOutputStream;

public class TWIPacketOut 
{
	/**
	 * Sink for every packet built here; each writer ends by passing its whole byte array to it.
	 */
	private TWIProcessor		proc;

	private static final int borderMultiplier = 1;

	private static final int WM_SYSCOMMAND = 0x112;
	private static final int WM_SYSMENU = 0x313;
	private static final int SC_MAXIMIZE = 0xF030;
	private static final int SC_RESTORE  = 0xF120;

	/**
	 * Written as the timeout field by writeSendMessage; every message sender in this class passes
	 * this value.
	 */
	private static final int SENDMESSAGE_TIMEOUT_POST = 0;
	private static final int SENDMESSAGE_TIMEOUT_INFINITE = -1;

	public TWIPacketOut(TWIProcessor proc) 
	{
		this.proc = proc;
	}

	
	/**
	 * The payload is the window id plus one rectangle, so the declared length 0x14 is 4 + 16 = 20
	 * bytes.
	 */
	public final void writeSetPos(int windowId, CtxRectangle rcWindow)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0xa);
		Marshall.writeInt2(out,0x14);
		Marshall.writeInt4(out,windowId);
		writeRectangle(out,rcWindow);
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}
	
	public final void writeCloseWindow(int windowId)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
        // Use the close-window request when the host supports it,
        // otherwise fall back to the older packet.

        if(this.proc.isClosewndEnabled())
        {
	        // Only the type byte depends on the processor's flag; both forms carry the same
	        // four-byte window id payload.
	        out.write(0x3c);
            Marshall.writeInt2(out,0x4);
        }
        else
        {
            out.write(0x0e);
	        Marshall.writeInt2(out,0x4);
        }

    	Marshall.writeInt4(out,windowId);
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}
	
	public final void writeSetFocus(int windowId)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0xb);
        Marshall.writeInt2(out,0x4);
        Marshall.writeInt4(out,windowId);
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}

	/**
	 * The payload is five four-byte fields, hence the length 0x14 (20); the caller's timeout is
	 * written last, after lParam.
	 */
	private void writeSendMessage(int hostWindowId, int uMsg, int wParam, int lParam, int timeout)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0x36);
        Marshall.writeInt2(out,0x14);
        Marshall.writeInt4(out,hostWindowId);
        Marshall.writeInt4(out,uMsg);
        Marshall.writeInt4(out,wParam);
        Marshall.writeInt4(out,lParam);
        Marshall.writeInt4(out,timeout);
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}

	public void writeMaximizeWindow(int hostWindowId)
	{
		// send WM_SYSCOMMAND message, with wParam containing SC_MAXIMIZE
		int wParam = SC_MAXIMIZE;
		int lParam = 0;
		writeSendMessage(hostWindowId, WM_SYSCOMMAND, wParam, lParam, SENDMESSAGE_TIMEOUT_POST);
	}
	
	public void writeMinimizeWindow(int hostWindowId)
	{
		// send WM_SYSCOMMAND message, with wParam containing SC_MINIMIZE
		int wParam = 0xf020;
		int lParam = 0;
		writeSendMessage(hostWindowId, WM_SYSCOMMAND, wParam, lParam, SENDMESSAGE_TIMEOUT_POST);
	}
	
	public void writeRestoreWindow(int hostWindowId)
	{
		// send a restore request for the host window
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Unlike maximize and minimize, restore uses its own packet carrying only the window id
		// rather than a forwarded message.
		out.write(0x0c);
        Marshall.writeInt2(out,0x4);
    	Marshall.writeInt4(out,hostWindowId);
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}

	public void writeOpenSysMenu(int hostWindowId, int menuRight, int menuBottom)
	{
		int wParam = 0;

		int loword = menuRight;
		int hiword = menuBottom;
		// Packs the bottom coordinate into the high 16 bits and the low 16 bits of the right
		// coordinate into the low half; right 300 and bottom 200 give (200 << 16) | 300 =
		// 0x00C8012C.
		int lParam = (hiword << 16) | (loword & 0xffff);

		writeSendMessage(hostWindowId, WM_SYSMENU, wParam, lParam, SENDMESSAGE_TIMEOUT_POST);
	}	

	private static final int WM_USER = 0x400;
	/**
	 * Equals 0x401; writeSystrayMouseEvent sends it with uID as wParam and uMsg as lParam.
	 */
	private static final int SLSYSTRAYNOTIFICATION = WM_USER + 1;

	void writeSystrayMouseEvent(int hostWindowID,int uID,int uMsg)
	{
		writeSendMessage(hostWindowID, SLSYSTRAYNOTIFICATION, uID, uMsg, SENDMESSAGE_TIMEOUT_POST);
	}
	
	//	----------------------------------------------------------------------------
	// 	write funcs common
	//	----------------------------------------------------------------------------
	protected void writeRectangle(ByteArrayOutputStream stream, CtxRectangle r)
	{
    	// Writes edges, not size: x = 10 and width = 100 yield left 10 and right 110, then top and
    	// bottom the same way.
    	Marshall.writeInt4(stream, r.x);
        Marshall.writeInt4(stream, r.y);
        Marshall.writeInt4(stream, r.x + r.width);
        Marshall.writeInt4(stream, r.y + r.height);
	}
	
	void writeMonitorLayout(CtxRectangle [] monitorRects, CtxRectangle [] monitorWorkAreas)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		
		out.write(0x3b);
		// Each monitor adds two rectangles of four four-byte ints (32 bytes) after the four-byte
		// count; two monitors give 4 + 64 = 68.
		int dataLength = 4  											// nmonitors
												+ 2*4*4 * monitorRects.length // for each monitor, a monitor and workarea rectangle
												;
		
        Marshall.writeInt2(out, dataLength);
        Marshall.writeInt4(out, monitorRects.length);

		// monitorWorkAreas must be at least as long as monitorRects because it is indexed by the
		// same i; each monitor rectangle is followed directly by its work area.
		for (int i=0; i<monitorRects.length; i++)
		{
			CtxRectangle r = monitorRects[i];
			writeRectangle(out, r);
			
			r = monitorWorkAreas[i];
			writeRectangle(out, r);
		}
		
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}

	public void writeClientInfo(CtxRectangle screenWorkArea)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0x35);
		
		// Counts the work-area rectangle (16 bytes), the four-byte field written next, and the
		// whole zero-filled trailer array.
		int len = 4*4 + 4 + SEAMLESS_CLIENT_INFO_REQ_UNKNOWN_BYTES.length;
        Marshall.writeInt2(out, len);
        
        writeRectangle(out, screenWorkArea);
        
        // AID field, always 1
        Marshall.writeInt4(out, 1);
        
        out.write(SEAMLESS_CLIENT_INFO_REQ_UNKNOWN_BYTES, 0, SEAMLESS_CLIENT_INFO_REQ_UNKNOWN_BYTES.length);
        
		byte bytes[]=out.toByteArray();
		proc.writeBytes(bytes,0,bytes.length);
	}
	
	// Zero-filled remainder of the client info packet
	private static final byte[] SEAMLESS_CLIENT_INFO_REQ_UNKNOWN_BYTES = new byte[436];

}
