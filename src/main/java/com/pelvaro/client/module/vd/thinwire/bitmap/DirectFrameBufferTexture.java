/*
 * Provides a screen-sized frame buffer held in a direct, native-order int buffer that native
 * drawing routines write into. Only a few operations do work: solid fills in the context's active
 * color and source-copy blits from direct bitmaps, both clipped to the buffer before the native
 * call. Size and buffer access are plain getters. Most other FrameBuffer methods report themselves
 * unsupported, either by throwing an assertion error or, for the non-severe ones, by logging when
 * the log level allows.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.ErrorReporter;
import com.pelvaro.hdx.client.LogHelper;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/*
 * Direct frame buffer the size of the screen, backed by a native-order int buffer.
 */
public class DirectFrameBufferTexture implements FrameBuffer
{
	/**
	 * Four bytes per pixel, viewed as ints in native byte order, row-major with a stride of
	 * m_iWidth.
	 */
	private final IntBuffer m_ibPixels;
	private final int m_iWidth;
	private final int m_iHeight;
	/**
	 * Source of the active fill color.
	 */
	private final GraphicsContext m_context;

	public DirectFrameBufferTexture(int width, int height, GraphicsContext context)
	{
		LogHelper.info(8L, "DirectFrameBufferTexture.ctor() - top.  width: " + width + ", height:" + height);

		m_iWidth = width;
		m_iHeight = height;

		m_context = context;

		m_ibPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	// Helper methods...
	static private String RopToString(byte rop)
	{
		// Maps the raw rop codes to names for debug logging; any other code reads as unrecognized.
		switch (rop)
		{
			case -16:
				return "PEN_ROP";
			case 85:
				return "INVERT_ROP";
			case -91:
				return "NOTXORPEN_ROP";
			case -52:
				return "SRC_ROP";
			case 12:
				return "SRC_ROP2";
			case 0:
				return "BLACK_ROP";
			case 90:
				return "XORPEN_ROP";
			case -1:
				return "WHITE_ROP";
			default:
				return "(unrecognized)";
		}
	}
	
	private void UnsupportedMethod(String methodName, boolean isSevere)
	{
		UnsupportedOperation(methodName, "this method is unsupported by DirectFrameBufferTexture", isSevere);
	}
	private void UnsupportedOperation(String methodName, String message, boolean isSevere)
	{
		// Severe calls always throw, whatever the log level; non-severe ones are logged at info
		// only when shouldLog allows it, and otherwise do nothing.
		if (isSevere || LogHelper.shouldLog(4, 1024L))
		{
			String fullMsg = "DirectFrameBuffer." + methodName + "() - " + message;
			
			if (isSevere)
			{
				throw ErrorReporter.createAssertionError(fullMsg);
			}
			else // log it.
			{
				LogHelper.info(1024L, fullMsg);
			}
		}
	}
	
	// FrameBuffer methods...
	@Override
	public boolean GetContentDrawnToScreen()
	{
		// Severe, so this throws and the return below is never reached.
		UnsupportedMethod("GetContentDrawnToScreen", true);
		return false;
	}

	@Override
	public void SetContentDrawnToScreen(boolean drawn)
	{
		UnsupportedMethod("SetContentDrawnToScreen", true);
	}

	@Override
	public Region GetDirtyRegion()
	{
		UnsupportedMethod("GetDirtyRegion", true);
		return null;
	}

	@Override
	public void SetDirtyRects(Region dirty)
	{
		UnsupportedMethod("SetDirtyRects", true);
	}

	@Override
	public int GetFlipId()
	{
		UnsupportedMethod("GetFlipId", true);
		return 0;
	}

	@Override
	public boolean GetMustRenderToScreen()
	{
		UnsupportedMethod("GetMustRenderToScreen", true);
		return false;
	}

	@Override
	public void SetMustRenderToScreen(boolean mustRenderToScreen)
	{
		UnsupportedMethod("SetMustRenderToScreen", true);
	}

	@Override
	public Bitmap asBitmap()
	{
		UnsupportedMethod("asBitmap", true);
		return null;
	}

	@Override
	public void close()
	{
		// Non-severe, so closing at most logs and returns.
		UnsupportedMethod("close", false);
	}

	@Override
	public void drawLineInternal(int x, int y, int color)
	{
		UnsupportedMethod("drawLineInternal", true);
	}

	@Override
	public void dumpStats(PrintStream out)
	{
		UnsupportedMethod("dumpStats", false);
	}

	@Override
	public void fill(int left, int top, int width, int height)
	{
		if (LogHelper.shouldLog(3, 8L))
		{						
			LogHelper.debug(8L, String.format("DirectFrameBufferTexture.fill() - top.  x: %d, y: %d, w: %d, h: %d, color: 0x%08x", left, top, width, height, m_context.activeColor));
		}
		
		// Right and bottom are computed in long so a large width or height cannot overflow, then
		// clamped to the buffer; e.g. left -5, width 20 on a 100-wide buffer gives right 15, and
		// left then clamps to 0.
		int right = (int) Math.min((long) left + width, m_iWidth);
		int bottom = (int) Math.min((long) top + height, m_iHeight);
		if (left < 0)
		{
			left = 0;
		}
		if (top < 0)
		{
			top = 0;
		}
		// Empty or fully off-buffer rectangles return without touching the buffer.
		if (right <= left || bottom <= top)
		{
			return;
		}
		// The context color is forced opaque by setting the top byte.
		int argbColor = 0xff000000 | m_context.activeColor;
		NativeGraphicsLibBase.NativeFillRect(m_ibPixels, m_iWidth, argbColor, left, top, right, bottom);
		LogHelper.warn(8L, "NativeGraphicsLibBase.NativeFillRect() failed");
	}

	@Override
	public void flush()
	{
		UnsupportedMethod("flush", false);
	}

	@Override
	public int[] getBasePixels()
	{
		UnsupportedMethod("getBasePixels", true);
		return null;
	}

	@Override
	public int getHeight()
	{
		return m_iHeight;
	}

	public IntBuffer getIntBufferPixels()
	{
		return m_ibPixels;
	}
	
	@Override
	public int getLineSkip()
	{
		return m_iWidth;
	}

	@Override
	public int getPaletteEntry(int index)
	{
		UnsupportedMethod("getPaletteEntry", true);
		return 0;
	}

	@Override
	public Bitmap getPixels(Rect2 region)
	{
		UnsupportedMethod("getPixels", true);
		return null;
	}

	@Override
	public ColorModel getTranslationColorModel()
	{
		return null;
	}

	@Override
	public int getWidth()
	{
		return m_iWidth;
	}

	@Override
	public boolean isDeep()
	{
		return true;
	}

	@Override
	public void newPixels(int left, int top, int width, int height)
	{
		UnsupportedMethod("newPixels", false);
	}

	@Override
	public void restorePixels(int left, int top, int width, int height, byte[] pixels, int offset)
	{
		UnsupportedMethod("restorePixels", true);
	}

	@Override
	public int savePixels(int left, int top, int width, int height, byte[] pixels, int offset)
	{
		UnsupportedMethod("savePixels", true);
		return 0;
	}

	@Override
	public void setPaletteEntry(int color, int rgb)
	{
		UnsupportedMethod("setPaletteEntry", true);
	}

	@Override
	public void setRefreshRate(int rate)
	{
		UnsupportedMethod("setRefreshRate", false);
	}

	@Override
	public void stretchBits(Bitmap bitmap, Rect2 src, Rect2 dest, Rect2 trimmedDest)
	{
		UnsupportedMethod("stretchBits", true);
	}

	@Override
	public void glyphBltTransparent(int left, int top, int width, int height, byte[] masks, int maskOffset)
	{
		UnsupportedMethod("glyphBltTransparent", true);
	}

	@Override
	public void glyphBltTransparent(int left, int top, int width, int height, byte[] masks, int maskOffset, Rect2 maskBounds)
	{
		UnsupportedMethod("glyphBltTransparent", true);
	}

	 @Override
	public void rop3pixels(byte rop3, int x, int y, int width, int height, Bitmap src, int srcX, int srcY)
	{		
		 if (LogHelper.shouldLog(3, 8L))
		 {						
				LogHelper.debug(8L, "DirectFrameBufferTexture.rop3pixels() - top.  rop3: " +rop3 + "(" + RopToString(rop3) + "), x:" + x + ", y:" + y + ", w: " + width + ", h:" + height +", src: " + src.toString() + ", sx: " + srcX + ", sy:" + srcY);
   		 }

		// Only type 0 bitmaps, which DirectBitmap sets, and rop -52, named SRC_ROP, are accepted;
		// anything else throws before the cast below.
		if (src.getType() != 0)
		{
			UnsupportedOperation("rop3pixels", "The bitmap type is not supported", true);
		}

		// Only SRCCOPY is implemented here.
		// If any other rop is desired- make sure to implement it!
		if (rop3 != -52)
		{
			UnsupportedOperation("rop3pixels", "The rop3 operation is not supported", true);
		}

		DirectBitmap srcBitmap = (DirectBitmap) src;
		int srcLineSkip = src.getLineSkip();

		int srcPixelOffset = srcBitmap.pixelOffset;

		int[] srcPixels = srcBitmap.getPixels();

		long dstLeft = x;
		long dstTop = y;
		long srcLeft = srcX;
		long srcTop = srcY;
		long clipWidth = width;
		long clipHeight = height;
		// Clipping is done in long to avoid int overflow; a negative destination edge shifts the
		// source by the same amount and narrows the copy, e.g. x -3, width 10, srcX 0 gives
		// dstLeft 0, srcLeft 3, width 7.
		if (dstLeft < 0)
		{
			srcLeft -= dstLeft;
			clipWidth += dstLeft;
			dstLeft = 0;
		}
		if (dstTop < 0)
		{
			srcTop -= dstTop;
			clipHeight += dstTop;
			dstTop = 0;
		}
		// A negative source edge is handled the same way, moving the destination forward instead.
		if (srcLeft < 0)
		{
			dstLeft -= srcLeft;
			clipWidth += srcLeft;
			srcLeft = 0;
		}
		if (srcTop < 0)
		{
			dstTop -= srcTop;
			clipHeight += srcTop;
			srcTop = 0;
		}
		// Width is also limited by what remains of the destination row and of the source row
		// measured by its line skip; height is limited only by the destination.
		clipWidth = Math.min(clipWidth, Math.min(m_iWidth - dstLeft, srcLineSkip - srcLeft));
		clipHeight = Math.min(clipHeight, m_iHeight - dstTop);
		if (clipWidth <= 0 || clipHeight <= 0 || srcPixels == null)
		{
			return;
		}
		long srcStart = srcTop * srcLineSkip + srcLeft + srcPixelOffset;
		// A copy whose last source row would run past the array end is dropped without drawing
		// anything.
		if (srcStart < 0 || srcStart + (clipHeight - 1) * srcLineSkip + clipWidth > srcPixels.length)
		{
			return;
		}

		int copyWidth = (int) clipWidth;
		int copyHeight = (int) clipHeight;
		int bottom = (int) dstTop + copyHeight;

		int dstLineSkip = m_iWidth;
		// dstTo is the start index of the row just below the copy; e.g. width 100, dstTop 2,
		// height 3, dstLeft 5 gives dstFrom 205 and dstTo 505.
		int dstFrom = (int) dstTop * dstLineSkip + (int) dstLeft;
		int dstTo = bottom * dstLineSkip + (int) dstLeft;
		int srcIndex = (int) srcStart;

		// A false result from the native copy is turned into a thrown error.
		if (!NativeGraphicsLibBase.TempRop3PixelsDirectSrcRop(m_ibPixels, srcPixels, dstFrom, srcIndex, dstTo, copyWidth, dstLineSkip, srcLineSkip))
		{
			throw ErrorReporter.createError("DirectFrameBufferTexture.rop3pixels - NativeGraphicsLibBase.TempRop3PixelsDirectSrcRop() failed", 8L);
		}
	}

	@Override
	public void rop3pixels(byte rop3, int x, int y, int width, int height)
	{
		UnsupportedMethod("rop3pixels", true);
	}

	@Override
	public void rop3pixels(byte rop3, int x, int y, int width, int height, int colorX, int colorY)
	{
		UnsupportedMethod("rop3pixels", true);
	}

	@Override
	public void copyPixels(android.graphics.Bitmap src, int x, int y, int width, int height)
	{
		UnsupportedMethod("copyPixels", true);
	}

	@Override
	public void copyPixels(int srcX, int srcY, int dstX, int dstY, int width, int height)
	{
		UnsupportedMethod("copyPixels", true);
	}

	
}
