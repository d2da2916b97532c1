/*
 * Translates pixel indices to packed RGB through an int palette, which can be replaced by a
 * palette remapped through a byte index table, and can force one chosen pixel value to read as
 * fully transparent zero. Remapped palettes live in 256-entry arrays drawn from a static pool that
 * all instances share under its lock. An instance that holds one returns it to the pool when it
 * switches back to the base palette or to a caller's int palette, so a pooled array must not be
 * used after that.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.util.Stack;

public final class CtxIndexColorModel extends ColorModel
{

	private boolean alphaPixelMode = false;

	private boolean alphaMode = false;

	private int[] basePalette;

	private int[] palette;

	/**
	 * True while palette is a pooled array held by this instance, so it must be pushed back to
	 * stock before it is replaced.
	 */
	private boolean cachePalette = false;

	/**
	 * Pool of 256-entry arrays handed back by instances that no longer need their remapped
	 * palette; every access synchronizes on the stack itself.
	 */
	private static final Stack<int[]> stock = new Stack<int[]>();

	private int alphaPixel;

	CtxIndexColorModel(int[] colors)
	{
		basePalette = colors;
		palette = colors;
	}

	private void setPalette(int[] colors)
	{
		if (cachePalette)
		{
			synchronized (stock)
			{
				stock.push(this.palette);
			}
			cachePalette = false;
		}
		this.palette = colors;
	}

	private CtxIndexColorModel(int[] colors, byte[] alphamap)
	{
		if (alphamap == null)
		{
			basePalette = colors;
			palette = colors;
		}
		else
		{
			basePalette = colors;
			getCachePalette();
			mapPixels(colors, alphamap);
		}
	}
	
	private void setPalette(byte[] alphamap)
	{
		if (alphamap == null)
			resetPalette();
		else
		{
			if (!cachePalette)
			{
				getCachePalette();
			}
			mapPixels(basePalette, alphamap);
		}
	}

	CtxIndexColorModel(int[] colors, byte[] alphamap, int alphapixel)
	{
		this(colors, alphamap);
		setAlphaPixel(alphapixel);
	}

	private void getCachePalette()
	{
		synchronized (stock)
		{
			if (stock.empty())
			{
				palette = new int[256];
			}
			else
			{
				palette = stock.pop();
			}
		}
		cachePalette = true;
	}

	private void mapPixels(int[] colors, byte[] alphamap)
	{
		for (int i = 0, l = alphamap.length; i < l; i++)
		{
			// Entry i takes the base color at the index the map gives; e.g. alphamap {3, 0} makes
			// entries 0 and 1 copies of colors[3] and colors[0].
			palette[i] = colors[(alphamap[i])];
		}
	}

	void clearAlphaPixelMode()
	{
		alphaPixelMode = false;
	}

	int[] copyPalette(int[] dest)
	{
		System.arraycopy(palette, 0, dest, 0, palette.length);
		return dest;
	}

	void setAlphaPixel(int pixel)
	{
		// Any negative pixel turns the transparent-pixel check off.
		alphaPixelMode = (pixel >= 0);
		this.alphaPixel = pixel;
	}

	void applyBytePalette(byte[] colors, int alphapixel)
	{
		setPalette(colors);
		setAlphaPixel(alphapixel);
	}

	void applyIntPalette(int[] colors, int alphapixel)
	{
		setPalette(colors);
		setAlphaPixel(alphapixel);
	}

	void resetPalette()
	{
		if (cachePalette)
		{
			synchronized (stock)
			{
				stock.push(palette);		
			}			
			cachePalette = false;
		}
		palette = basePalette;
		alphaPixelMode = false;
	}

	public int getAlpha(int pixel)
	{
		if (alphaPixelMode && pixel == alphaPixel)
			return 0;

		return alphaMode ? ((palette[pixel] & 0xff000000) >> 24) : 0xff;
	}

	public int getAlphaPixel()
	{
		return alphaPixel;
	}

    public boolean getAlphaPixelMode()
    {
        return  alphaPixelMode;
    }

	public int getBlue(int pixel)
	{
		return alphaPixelMode && pixel == alphaPixel ? 0 : palette[pixel] & 0xff;
	}

	public int getGreen(int pixel)
	{
		return alphaPixelMode && pixel == alphaPixel ? 0 : (palette[pixel] & 0xff00) >> 8;
	}

	public int getMapSize()
	{
		return palette.length;
	}

	@Override
	public int getRGB(int pixel)
	{
		if (alphaPixelMode && pixel == alphaPixel)
			return 0;
		return alphaMode ? palette[pixel] : palette[pixel] | 0xff000000;
	}

	public int getRed(int pixel)
	{
		return alphaPixelMode && pixel == alphaPixel ? 0 : (palette[pixel] & 0xff0000) >> 16;
	}

}
