package com.pelvaro.graphics.gl;

import android.opengl.GLES11Ext;

/**
 * The external texture a MediaCodec decoder renders into through a SurfaceTexture.
 */
class GlTwTextureMc extends GlTwTexture
{
	GlTwTextureMc(String sName, IcaGlRenderer.Config config, int iTextureUnit)
	{
		super(sName, config, iTextureUnit, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
	}
}
