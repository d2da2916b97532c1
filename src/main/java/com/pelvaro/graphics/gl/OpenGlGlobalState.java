/*
 * Tracks which texture units and vertex attribute slots are still free for one GL context, sized
 * from the driver limits queried at construction. Each allocation hands out the lowest free entry
 * and marks it used; nothing frees entries, so a new instance is needed to start over.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import java.util.Arrays;

/* package */class OpenGlGlobalState
{
	private final boolean[] m_aiTextureUnitsAvailable;
	private final boolean[] m_aiVertexAttribSlotsAvailable;

	public OpenGlGlobalState(OpenGlHook glhook)
	{
		int[] aiOut = new int[1];
		glhook.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, aiOut, 0);
		int iCount = aiOut[0];

		// Throws if the driver reports zero of either resource.
		if (iCount == 0)
		{
			throw new RuntimeException();
		}

		m_aiTextureUnitsAvailable = new boolean[iCount];
		Arrays.fill(m_aiTextureUnitsAvailable, true);

		glhook.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, aiOut, 0);
		iCount = aiOut[0];

		if (iCount == 0)
		{
			throw new RuntimeException();
		}

		m_aiVertexAttribSlotsAvailable = new boolean[iCount];
		Arrays.fill(m_aiVertexAttribSlotsAvailable, true);

	}

	/**
	 * Returns a GL_TEXTUREn constant, not an index; for example, the third call returns
	 * GL_TEXTURE0 + 2. It throws once all units are taken.
	 */
	public int AllocateTextureUnit()
	{
		for (int i = 0; i < m_aiTextureUnitsAvailable.length; i++)
		{
			if (m_aiTextureUnitsAvailable[i])
			{
				m_aiTextureUnitsAvailable[i] = false;
				return i + GLES20.GL_TEXTURE0;
			}
		}

		throw new RuntimeException("Failed to allocate Texture Unit");
	}

	/**
	 * Returns the plain zero-based slot index.
	 */
	public int AllocateVertexAttribSlot()
	{

		for (int i = 0; i < m_aiVertexAttribSlotsAvailable.length; i++)
		{
			if (m_aiVertexAttribSlotsAvailable[i])
			{
				m_aiVertexAttribSlotsAvailable[i] = false;
				return i;
			}
		}

		throw new RuntimeException("Failed to allocate Vertex Atrib Slot");
	}
}
