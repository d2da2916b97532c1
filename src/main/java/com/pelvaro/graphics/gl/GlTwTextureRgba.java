/*
 * Uploads an RGBA overlay's IntBuffer: the texture is as wide as the stride and as tall as the
 * image, and each dirty span's upload starts at its row times the stride.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.Region;

import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * The RGBA overlay texture: one texel per pixel of the overlay frame buffer (stored BGRA).
 */
class GlTwTextureRgba extends GlTwTexture
{
	GlTwTextureRgba(String sName, IcaGlRenderer.Config config, int iTextureUnit)
	{
		super(sName, config, iTextureUnit, GLES20.GL_TEXTURE_2D);
	}

	void Load(IcaSessionImageRgba image, ArrayList<Region.VerticalSpan> spans)
	{
		final IntBuffer ibImage = image.getIbImage();
		final int iStride = image.getiStrideInPixels();
		LoadRows(iStride, image.getDimSize().getHeight(), GLES20.GL_RGBA, 1, spans, iRow -> {
			// duplicate shares the pixels but has its own position, so ibImage's position is left
			// unchanged.
			IntBuffer ib = ibImage.duplicate();
			ib.position(iRow * iStride);
			return ib;
		});
	}
}
