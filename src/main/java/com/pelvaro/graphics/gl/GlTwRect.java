package com.pelvaro.graphics.gl;

import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured rectangle of two triangles (six vertices), fed to the program's position and
 * texture-coordinate attributes.
 */
class GlTwRect extends GlTwBase
{
	private final String m_sName;
	private final OpenGlHook m_hook;
	private final int m_attLocSpatial;
	private final int m_attLocTexture;
	private final FloatBuffer m_fbSpatial = AllocateFloats(6 * 3);
	private final FloatBuffer m_fbTexture = AllocateFloats(6 * 2);

	GlTwRect(String sName, OpenGlHook hook, int attLocSpatial, int attLocTexture)
	{
		m_sName = sName;
		m_hook = hook;
		m_attLocSpatial = attLocSpatial;
		m_attLocTexture = attLocTexture;
	}

	private static FloatBuffer AllocateFloats(int iCount)
	{
		return ByteBuffer.allocateDirect(iCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Places the rectangle: spatial in normalized device coordinates (top above bottom), texture
	 * coordinates with 0 at the first row of the image, at depth z.
	 */
	void Place(RectF rectfSpatial, RectF rectfTexture, float z)
	{
		final float l = rectfSpatial.left, t = rectfSpatial.top, r = rectfSpatial.right, b = rectfSpatial.bottom;
		final float tl = rectfTexture.left, tt = rectfTexture.top, tr = rectfTexture.right, tb = rectfTexture.bottom;

		m_fbSpatial.clear();
		m_fbSpatial.put(new float[] { l, t, z, l, b, z, r, t, z, r, t, z, l, b, z, r, b, z });
		m_fbSpatial.position(0);
		m_fbTexture.clear();
		m_fbTexture.put(new float[] { tl, tt, tl, tb, tr, tt, tr, tt, tl, tb, tr, tb });
		m_fbTexture.position(0);

		m_hook.glVertexAttribPointer(m_attLocSpatial, 3, GLES20.GL_FLOAT, false, 0, m_fbSpatial);
		m_hook.glEnableVertexAttribArray(m_attLocSpatial);
		m_hook.glVertexAttribPointer(m_attLocTexture, 2, GLES20.GL_FLOAT, false, 0, m_fbTexture);
		m_hook.glEnableVertexAttribArray(m_attLocTexture);
	}

	@Override
	public String toString()
	{
		return "GlTwRect(" + m_sName + ")";
	}
}
