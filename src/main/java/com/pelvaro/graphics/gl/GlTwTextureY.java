package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The luma plane of a YUV image: one byte per texel, as wide as the Y stride.
 */
class GlTwTextureY extends GlTwTexture
{
	GlTwTextureY(String sName, IcaGlRenderer.Config config, int iTextureUnit)
	{
		super(sName, config, iTextureUnit, GLES20.GL_TEXTURE_2D);
	}

	void Load(IcaSessionImageYuv image, ArrayList<Region.VerticalSpan> spans)
	{
		final ByteBuffer bbImage = image.getBbImage();
		final int iStride = image.getiYStride();
		LoadRows(iStride, image.getDimSize().getHeight(), GLES20.GL_LUMINANCE, 1, spans, iRow -> {
			ByteBuffer bb = bbImage.duplicate();
			bb.position(iRow * iStride);
			return bb;
		});
	}
}
