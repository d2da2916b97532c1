package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The chroma planes of a YUV image whose chromas are interspersed by line (a U line, then a V
 * line, after the Y plane): each texture row holds a U row in its left half and a V row in its
 * right half, one row for every two image rows.
 */
class GlTwTextureUV extends GlTwTexture
{
	GlTwTextureUV(String sName, IcaGlRenderer.Config config, int iTextureUnit)
	{
		super(sName, config, iTextureUnit, GLES20.GL_TEXTURE_2D);
	}

	void Load(IcaSessionImageYuv image, ArrayList<Region.VerticalSpan> spans)
	{
		final ByteBuffer bbImage = image.getBbImage();
		final int iRowBytes = image.getiUStride() + image.getiVStride();
		final int iPlaneStart = image.getiYStride() * image.getDimSize().getHeight();
		LoadRows(iRowBytes, (image.getDimSize().getHeight() + 1) / 2, GLES20.GL_LUMINANCE, 2, spans, iRow -> {
			ByteBuffer bb = bbImage.duplicate();
			bb.position(iPlaneStart + iRow * iRowBytes);
			return bb;
		});
	}
}
