/*
 * Draws glyph strings and sets text colors on a GraphicsContext from stream commands. cmdTextOut
 * reads a clip rectangle, a glyph count and a start position, and fills the rectangle with the
 * background color when text is opaque. For each glyph it then loads the glyph record from
 * MemoryCache through getGlyph and blits its one-bit-per-pixel rows with textBitblt. glyphPosition
 * carries the pen across glyphs, and the glyph fields are overwritten for each glyph.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;
import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

class TextGraphics
{
	private static final Point2 glyphDeltaZero = new Point2(0, 0);
	
	private Rect2 textArea = new Rect2();
	private Point2 glyphPosition = new Point2();
	private Point2 glyphSize = new Point2();
	private Point2 glyphOrigin = new Point2();
	private Point2 glyphDestination = new Point2();
	private Point2 glyphDeltaInput = new Point2();
	private Point2 glyphDelta;
	/**
	 * Grows when a glyph needs more room and never shrinks.
	 */
	private byte[] glyphBuffer = new byte[100];
	private Rect2 glyphArea = new Rect2(0, 0, 0, 0);

	private final void getGlyph(TwTwoReadStream stream, MemoryCache cache) throws IOException
	{
		// The glyph record is found through a two-byte id read from the command stream.
		TwTwoReadStream glyphStream = cache.openObjectStream(stream.readUInt2());

		// skip the leading byte
		glyphStream.readByte();
		glyphStream.readUIntXY(glyphSize);
		// Sizes are stored one less than the real value.
		glyphSize.offset(1, 1);
		glyphStream.readIntXY(glyphOrigin);

		glyphStream.readIntXY(glyphDeltaInput);
		
		// After the first glyph, glyphDelta refers to glyphDeltaInput. Because that field is read
		// before this offset, each later glyph moves by the delta from its own record.
		glyphPosition.offset(glyphDelta.getX(), glyphDelta.getY());
		glyphDestination.copyFrom(glyphPosition);
		glyphDestination.offset(glyphOrigin.getX(), glyphOrigin.getY());
		// The glyph is drawn at the pen position plus its origin, and the pen then advances by the
		// glyph width.
		glyphPosition.offset(glyphSize.getX(), 0);

		int height = glyphSize.getY();
		// Rows are padded to whole bytes: width 10 gives 2 bytes per row, so height 12 needs 24
		// bytes.
		int length = (glyphSize.getX() + 7) >> 3; 
		int glyphBufferLength = length * height;
		if (glyphBuffer.length < glyphBufferLength) glyphBuffer = new byte[glyphBufferLength];
		glyphStream.readBytes(glyphBuffer, 0, glyphBufferLength);
	}

	public void cmdChangeTextBackgroundColor(GraphicsContext graphics, TwTwoReadStream stream) throws IOException
	{
		// Modes 1-3 read one byte, mode 4 a 16-bit color and mode 5 a full RGB color; any other
		// mode reads nothing from the stream.
		switch (graphics.getColorMode())
		{
		case 1:
		case 2:
		case 3:
			graphics.setTextBgColor(stream.readByte());
			break;
		case 4:
			graphics.setTextBgColor(stream.readRGB16());
			break;
		case 5:
			graphics.setTextBgColor(stream.readRGB());
			break;
		}
	}

	public void cmdChangeTextColor(GraphicsContext graphics, TwTwoReadStream stream) throws IOException
	{
		// Uses the same mode-to-format choice as cmdChangeTextBackgroundColor.
		switch (graphics.getColorMode())
		{
		case 1:
		case 2:
		case 3:
			graphics.setTextColor(stream.readByte());
			break;
		case 4:
			graphics.setTextColor(stream.readRGB16());
			break;
		case 5:
			graphics.setTextColor(stream.readRGB());
			break;
		}
	}
	
	public void cmdTextOut(GraphicsContext graphics, TwTwoReadStream stream, MemoryCache cache) throws IOException
	{
		stream.readRectangle(textArea);
		int length = stream.readUInt1();
		// A count byte of 0 means one glyph, so a string holds up to 256 glyphs.
		length++;
		stream.readCoordinate(glyphPosition);
		
		if (graphics.isTextOpaque())
		{
			graphics.useTextBgColor();
			graphics.blockFillClipped(textArea);
		}

		// The first glyph starts at the read position with no delta.
		glyphDelta = glyphDeltaZero;
		for (int i = 0; i < length; i++)
		{
			getGlyph(stream, cache);
			glyphArea.setLeft(glyphDestination.getX());
			glyphArea.setTop(glyphDestination.getY());
			glyphArea.setWidth(glyphSize.getX());
			glyphArea.setHeight(glyphSize.getY());
			graphics.textBitblt(glyphArea, glyphBuffer);
			glyphDelta = glyphDeltaInput;
		}
	}
}
