package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;

import java.nio.Buffer;
import java.util.ArrayList;

/**
 * A GL texture bound to its own texture unit (a GL_TEXTUREn value), uploaded row span by row span.
 */
abstract class GlTwTexture extends GlTwBase
{
	final OpenGlHook m_hook;
	private final String m_sName;
	private final int m_iTextureUnit;
	private final int m_iTarget;
	private final int m_iTextureId;
	private int m_iWidth, m_iHeight;

	GlTwTexture(String sName, IcaGlRenderer.Config config, int iTextureUnit, int iTarget)
	{
		m_sName = sName;
		m_hook = config.getGlhook();
		m_iTextureUnit = iTextureUnit;
		m_iTarget = iTarget;

		int[] aiId = new int[1];
		m_hook.glGenTextures(1, aiId, 0);
		m_iTextureId = aiId[0];
		if (m_iTextureId == 0)
			throw new RuntimeException("Failed to create texture " + sName);
		Bind();
		m_hook.glTexParameteri(iTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		m_hook.glTexParameteri(iTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		m_hook.glTexParameteri(iTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		m_hook.glTexParameteri(iTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (featureEnabledLevel4)
			LogHelper.info(1024L, "GlTwTexture(" + sName + ") - id " + m_iTextureId + ", unit " + (iTextureUnit - GLES20.GL_TEXTURE0));
	}

	final void Bind()
	{
		m_hook.glActiveTexture(m_iTextureUnit);
		m_hook.glBindTexture(m_iTarget, m_iTextureId);
	}

	int GetTextureId()
	{
		return m_iTextureId;
	}

	/**
	 * Uploads the texture rows of each image row span [top, bottom) (image rows divided by
	 * iRowDivisor), or all rows if spans is null; storage is (re)allocated when the size changes.
	 */
	final void LoadRows(int iWidth, int iHeight, int iFormat, int iRowDivisor, ArrayList<Region.VerticalSpan> spans, RowSource rowSource)
	{
		Bind();
		m_hook.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		if (iWidth != m_iWidth || iHeight != m_iHeight)
		{
			m_hook.glTexImage2D(m_iTarget, 0, iFormat, iWidth, iHeight, 0, iFormat, GLES20.GL_UNSIGNED_BYTE, null);
			m_iWidth = iWidth;
			m_iHeight = iHeight;
			spans = null;
		}
		if (spans == null)
		{
			m_hook.glTexSubImage2D(m_iTarget, 0, 0, 0, iWidth, iHeight, iFormat, GLES20.GL_UNSIGNED_BYTE, rowSource.From(0));
			return;
		}
		for (Region.VerticalSpan span : spans)
		{
			int iTop = Math.min(span.getTop() / iRowDivisor, iHeight);
			int iBottom = Math.min((span.getBottom() + iRowDivisor - 1) / iRowDivisor, iHeight);
			if (iBottom > iTop)
				m_hook.glTexSubImage2D(m_iTarget, 0, 0, iTop, iWidth, iBottom - iTop, iFormat, GLES20.GL_UNSIGNED_BYTE, rowSource.From(iTop));
		}
	}

	interface RowSource
	{
		/** The pixels from the given texture row on. */
		Buffer From(int iRow);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + m_sName + ")";
	}
}
