package com.pelvaro.client.module.vd.thinwire.bitmap;

/**
 * Turns a pixel value of the session's frame buffer into a 32-bit ARGB colour. This base is the
 * direct model, whose pixels already are colours; CtxIndexColorModel looks them up in a palette.
 */
public class ColorModel
{
	public int getRGB(int pixel)
	{
		return pixel;
	}
}
