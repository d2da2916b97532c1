/*
 * Abstract base for GL drawers of an image of type T that enforces a call order: Initialize must
 * run exactly once before DrawSession or DrawMag, which otherwise throw RuntimeException, and a
 * second Initialize also throws. Subclasses get the renderer config and shared GL state.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.SessionGeometry;

public abstract class GlTwImageBase<T> extends GlTwBase
{
	protected GlTwImageBase(
			String strTag,
			IcaGlRenderer.Config glConfig,
			OpenGlGlobalState glGlobalState)
			
	{
		m_glConfig = glConfig;
		m_glGlobalState = glGlobalState;
		// The tag is built from the concrete class name, so class Foo with strTag "A" gives
		// "Foo.Initialize(A) - ".
		m_strTagInitialize = getClass().getSimpleName()+".Initialize("+strTag+") - ";
	}

	protected final IcaGlRenderer.Config m_glConfig;
	protected final OpenGlGlobalState m_glGlobalState;
	final protected String m_strTagInitialize;
	
	public void Initialize()
	{
		if(m_bInitialized)
			throw new RuntimeException();
		m_bInitialized = true;
	}
	private boolean m_bInitialized;

	public void DrawSession(final T image, final SessionGeometry svg, final CtxDimension dimGlSurface)
	{
		if(!m_bInitialized)
			throw new RuntimeException();
	}
	
	public void DrawMag(final T image, final SessionGeometry svg, final CtxDimension dimGlSurface)
	{
		if(!m_bInitialized)
			throw new RuntimeException();
	}
}
