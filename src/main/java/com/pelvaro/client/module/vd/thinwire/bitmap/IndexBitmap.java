package com.pelvaro.client.module.vd.thinwire.bitmap;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * An 8-bit indexed bitmap with an optional int or byte palette.
 * Bitmap types used here: 1 = int palette, 2 = no palette, 3 = byte palette.
 */

public class IndexBitmap extends Bitmap 
{
	/**
	 * Shared pool of released bitmaps, split into partitions by size.
	 */
	private static final Vector stock = new Vector();
	
	/**
	 * Count of active users; the stock is trimmed toward it each time one is removed.
	 */
	private static int noClients = 0;
	
	private static final int STOCK_PARTITION_POWER = 8;
	
	private Object palette;
	
	// Used to identify a RGB pixel to be used as transparent color (alpha)
	int alphaPixel = -1;
	
	/** pixels for this IndexBitmap.
	 * 
	 */
	byte[] pixels;
	
	private int arraySize;

    /**
     * Starts with no palette, which is type 2.
     */
    private IndexBitmap(int pWidth, int pHeight)
    {
        super(pWidth, pHeight);
        
        arraySize = pWidth * pHeight;
        setType(2);
    }
    
    /**
     * Creates a new IndexBitmap, reusing a stocked one when available.
     * @param pWidth the width of the image that needs to be created.
     * @param pHeight the height of the image that needs to be created.
     * @return a new IndexBitmap instance.
     */
    public static IndexBitmap make(int pWidth, int pHeight)
    {
        // A reused bitmap keeps its old pixel array, which may be larger than the asked-for size
        // and still hold stale data.
        IndexBitmap bitmap = (IndexBitmap) grab(pWidth, pHeight, STOCK_PARTITION_POWER, stock);
        if(bitmap == null) {
            bitmap = new IndexBitmap(pWidth, pHeight);
            bitmap.pixels = bitmap.createPixels(pWidth, pHeight);
        }
        return bitmap;
    }
	
	@Override
	public void setPalette(byte[] pPalette) 
	{
		palette = pPalette;
		setType((palette == null) ? 2 : 3);
	}
	/**
	 * Ignored unless the palette is a byte palette.
	 */
	protected void setPaletteEntry(int pIndex, byte pEntry) 
	{
		if (getType() == 3) 
			((byte[]) palette)[pIndex] = pEntry;		
	}
	
	@Override
	public void setPalette(int[] pPalette) 
	{
		palette = pPalette;
		setType((palette == null) ? 2 : 1);
	}
	
	protected void setPaletteEntry(int pIndex, int pEntry) 
	{
		switch (getType()) 
		{		
			case 1: 
				((int[]) palette)[pIndex] = pEntry;
				break;
			case 3: 
				((byte[]) palette)[pIndex] = (byte) pEntry;
				break;
		}		
	}
	
	/**
     * Creates a new IndexBitmap with a byte palette.
	 * @param pWidth the width of the image that needs to be created.
	 * @param pHeight the height of the image that needs to be created.
	 * @param pPalette the palette instance that will be assigned.
	 * @return a new IndexBitmap instance.
	 */
	private static IndexBitmap make(int pWidth, int pHeight, byte[] pPalette) 
	{
		IndexBitmap Bitmap = make(pWidth, pHeight);
		Bitmap.setPalette(pPalette);
		return Bitmap;
	}

	/** Creates a new IndexBitmap with a byte palette, if one is given.
	 */
	protected IndexBitmap(int inpWidth, int inpHeight, byte[] inpPalette) 
	{
		this(inpWidth, inpHeight);
		if (inpPalette != null) 
		{
			setPalette(inpPalette);
		}
	}
	
	/**
     * Creates a new IndexBitmap with RGB palette.
     * @param pWidth the width of the image that needs to be created.
     * @param pHeight the height of the image that needs to be created.
     * @param pPalette the palette instance that will be assigned.
     * @return a new IndexBitmap instance.
	 */
	private static IndexBitmap make(int pWidth, int pHeight, int[] pPalette) 
	{
		IndexBitmap Bitmap = make(pWidth, pHeight);
		Bitmap.setPalette(pPalette);
		return Bitmap;
	}

	/**
	 * Creates a new IndexBitmap with RGB palette, if one is given.
	 * 
	 * @param inpWidth the width of the image that needs to be created.
	 * @param inpHeight the height of the image that needs to be created.
	 * @param inpPalette the palette instance that will be assigned.
	 */
	protected IndexBitmap(int inpWidth, int inpHeight, int[] inpPalette) 
	{
		this(inpWidth, inpHeight);
		if (inpPalette != null) 
		{
			setPalette(inpPalette);
		}
	}
	
	/**
     * Creates a new IndexBitmap.
	 * The pixels are copied to the internal pixel array from the pPixelData[pOffset] array.
	 * @param pWidth the width of the image that needs to be created.
	 * @param pHeight the height of the image that needs to be created.
	 * @param pPixelData the Array Containing Pixel Data
	 * @param pOffset
	 * @return a new IndexBitmap instance.
	 */
	private static IndexBitmap make(int pWidth, int pHeight, byte[] pPixelData, int pOffset) 
	{
	  IndexBitmap bitmap = make(pWidth, pHeight);
	  // Copies a packed width*height block, with no row padding in the source.
	  System.arraycopy(pPixelData, pOffset, bitmap.pixels, 0, pWidth*pHeight);
	  return bitmap;
	}
	/**
	 * Creates a new IndexBitmap with a byte palette.
	 * The pixels are copied to the internal pixel array from the pPixelData[pOffset] array.
	 * @param pWidth the width of the image that needs to be created.
	 * @param pHeight the height of the image that needs to be created.
	 * @param pPixelData the Array Containing Pixel Data
	 * @return a new IndexBitmap instance.
	 */
	public static IndexBitmap make(int pWidth, int pHeight, byte[] pPixelData, int pOffset, byte[] pPalette) 
	{
	  IndexBitmap Bitmap = make(pWidth, pHeight, pPixelData, pOffset);
  	  Bitmap.setPalette(pPalette);
      return Bitmap;
	}
	
	  /**
     * Creates a new IndexBitmap with RGB palette.
	 * The pixels are set from the pixels array passed to the method.
	 * @param pWidth the width of the image that needs to be created.
	 * @param pHeight the height of the image that needs to be created.
	 * @param pPixels the initial pixel array
	 * @param pPalette the initial palette array
	 * @return a new IndexBitmap instance.
	 */
	public static IndexBitmap make(int pWidth, int pHeight, byte[] pPixels, int[] pPalette) 
	{
	  IndexBitmap Bitmap = make(pWidth, pHeight);
  	  // Replaces the pixel array with the caller's, without copying it.
  	  Bitmap.pixels = pPixels;
  	  Bitmap.setPalette(pPalette);
      return Bitmap;
	}
	
	public static void addClient()
	{
		noClients++;
	}
	
    private byte[] createPixels(int pWidth, int pHeight)
    {
        return new byte[pWidth * pHeight];
    }	

	/**
	 * Decodes a compressed bitmap from the passed incoming data stream.
	 * @param pWidth the width of the expected bitmap.
	 * @param pHeight the height of the expected bitmap
	 * @param serializedBitmap the serialized bitmap as read from the incoming data stream. 
	 * @param pixelTypeSize size of pixel in bytes
	 * @param compressionType 0 for an uncompressed bitmap, 1 or 2 for RLE compressed data
	 * @return a IndexBitmap with the decoded bitmap data.
	 * @throws IOException 
	 */
	final static IndexBitmap decode(int pWidth, int pHeight, TwTwoReadStream serializedBitmap, int pixelTypeSize, int compressionType) throws IOException 
	{
		IndexBitmap Bitmap = make(pWidth, pHeight);
		switch (compressionType) 
		{
			case 0 :
				BitmapDecoder.expandNullBitmap(pixelTypeSize, pWidth, pHeight, serializedBitmap, Bitmap.pixels);
				break;
			case 1 :
			case 2	:
				try 
				{
					BitmapDecoder.rleDecompress2D(pixelTypeSize, pWidth, pHeight, serializedBitmap, Bitmap.pixels);
				} catch (IOException e) 
				{
					// Rethrows unchanged, so the catch has no effect.
					throw e; 
				}
				break;
			default :
				throw new ProtocolException("TW2 protocol error - invalid codec type: " + compressionType);
		}
		return Bitmap;
	}

	public static void removeClient()
	{
		noClients--;
		reduceStock(stock, noClients);
	}

	int[] getIntPalette()
	{		
		return (getType() == 1) ? (int[]) palette : null;
	}
	
	byte[] getBytePalette()
	{	
		return (getType() == 3) ? (byte[]) palette : null;
	}

	/**
	 * Returns the pixels of the current bitmap inside the passed rectangle.
	 * @param pSourceRectangle The rectangle describing which pixels should be copied.
	 * @return a new bitmap holding the copied pixels and sharing this bitmap's palette.
	 */
	@Override
	public Bitmap getPixels(Rect2 pSourceRectangle)
	{
		IndexBitmap bitmap;
		switch (getType()){
			case 1:
				bitmap = IndexBitmap.make(pSourceRectangle.getWidth(), pSourceRectangle.getHeight(), (int[])palette);
				break;
			
			case 3:
				bitmap = IndexBitmap.make(pSourceRectangle.getWidth(), pSourceRectangle.getHeight(), (byte[])palette);
				break;
			default:
				bitmap = IndexBitmap.make(pSourceRectangle.getWidth(), pSourceRectangle.getHeight()); 
				break;
		}
		
		// copy the selected rectangle
		final int lineSkip = getLineSkip();
		// Rows in the source are lineSkip pixels apart, while the copy is packed at width per row.
		int leftPos = pSourceRectangle.getLeft() + pSourceRectangle.getTop() * lineSkip;
		for (int i = 0; i < pSourceRectangle.getHeight(); ++i)
		{
			System.arraycopy(pixels, leftPos, bitmap.pixels, pSourceRectangle.getWidth() * i, pSourceRectangle.getWidth());
			leftPos += lineSkip;
		}
		
		return bitmap;
	}

	/**
	 * Returns this bitmap to the stock and clears its palette.
	 */
	@Override
	public void release() 
	{
		// Returned by the array's real length, which can be larger than width*height after a
		// resize or reuse.
		release(pixels.length, STOCK_PARTITION_POWER, stock, noClients);		
		palette = null;
		setType(2);	
		outlineDrawn = false;
	}

	@Override
	protected void resize(int width, int height) 
	{
		super.resize(width, height);
		int size = width * height;
		
		// The array only grows; a smaller size reuses the existing pixels.
		if (arraySize < size) {
			pixels = null;
			pixels = createPixels(width, height);
			arraySize = size;
		}
	}
	
	public void setAlphaPixel(int alphaPixel) {
		this.alphaPixel = alphaPixel;
	}

}
