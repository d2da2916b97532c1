/*
 * Wraps each OpenGlHook call of OpenGlNoDbg. Before logs the call's name and, if the call trace
 * asks for it, its arguments; the super call then runs; After optionally checks glGetError and
 * logs the returned value. Void calls pass null to After, so they are never traced on return, but
 * the error check still runs for them. The two trace configurations are held by reference and read
 * on each call, so changes made through their setters after construction apply to later calls.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.hdx.client.LogHelper;

import java.nio.Buffer;

/**
 * Debugging hook: traces each GL call (with its parameters if so configured) and, when error
 * checking is on, throws on the first call after which glGetError reports an error.
 */
public class OpenGlDbg extends OpenGlNoDbg
{
	/**
	 * With tracing off the params flag has no effect; with it on, it decides whether the
	 * arguments, or the returned value, are printed.
	 */
	public static class ApiTraceConfig
	{
		private boolean bTraceEnabled;
		private boolean bTraceParams;

		public void setTraceEnabled(boolean bTraceEnabled)
		{
			this.bTraceEnabled = bTraceEnabled;
		}

		public void setTraceParams(boolean bTraceParams)
		{
			this.bTraceParams = bTraceParams;
		}
	}

	/**
	 * Fixed at construction, unlike the trace flags.
	 */
	private final boolean m_bCheckErrors;
	private final ApiTraceConfig m_oCallTrace;
	private final ApiTraceConfig m_oReturnTrace;

	/**
	 * @param bCheckErrors whether glGetError is checked after each call
	 * @param oCallTrace tracing of the calls as they are made
	 * @param oReturnTrace tracing of the values the calls return
	 */
	public OpenGlDbg(boolean bCheckErrors, ApiTraceConfig oCallTrace, ApiTraceConfig oReturnTrace)
	{
		m_bCheckErrors = bCheckErrors;
		m_oCallTrace = oCallTrace;
		m_oReturnTrace = oReturnTrace;
	}

	/**
	 * The varargs array and the boxed arguments are built at each call site before this check
	 * runs.
	 */
	private void Before(String sName, Object... aoParams)
	{
		if (!m_oCallTrace.bTraceEnabled)
			return;
		StringBuilder oSb = new StringBuilder("GL call: ").append(sName).append('(');
		if (m_oCallTrace.bTraceParams)
		{
			// Example: glViewport(0, 0, 640, 480) logs "GL call: glViewport(0, 0, 640, 480)", and
			// without the params flag "GL call: glViewport()". Arrays such as int[] appear as
			// their Java identity string, not their contents.
			for (int i = 0; i < aoParams.length; i++)
				oSb.append(i == 0 ? "" : ", ").append(aoParams[i]);
		}
		LogHelper.info(1024L, oSb.append(')').toString());
	}

	/**
	 * Generic so that value-returning overrides can write return After(name, super.call()) in one
	 * expression; the super call has already run when After is entered, so the check covers it.
	 */
	private <T> T After(String sName, T oResult)
	{
		if (m_bCheckErrors)
		{
			// Called on GLES20 directly because the hook has no glGetError. Any error left pending
			// by GL calls made outside this hook is reported against the next call made through
			// it.
			int iError = GLES20.glGetError();
			if (iError != GLES20.GL_NO_ERROR)
			{
				// Example: an error code of 1282 is shown as 0x502.
				String sMessage = sName + " failed, glGetError: 0x" + Integer.toHexString(iError);
				LogHelper.error(1024L, sMessage);
				// Throwing stops the caller at the failing call; with bCheckErrors false, errors
				// stay pending in GL until something reads them.
				throw new RuntimeException(sMessage);
			}
		}
		// Boxed int and boolean results are never null, so the value-returning calls are traced
		// here.
		if (m_oReturnTrace.bTraceEnabled && oResult != null)
			LogHelper.info(1024L, "GL call: " + sName + " returned " + (m_oReturnTrace.bTraceParams ? oResult : "a value"));
		return oResult;
	}

	@Override
	public void glActiveTexture(int texture)
	{
		Before("glActiveTexture", texture);
		super.glActiveTexture(texture);
		After("glActiveTexture", null);
	}

	@Override
	public void glAttachShader(int program, int shader)
	{
		Before("glAttachShader", program, shader);
		super.glAttachShader(program, shader);
		After("glAttachShader", null);
	}

	@Override
	public void glBindAttribLocation(int program, int index, String name)
	{
		Before("glBindAttribLocation", program, index, name);
		super.glBindAttribLocation(program, index, name);
		After("glBindAttribLocation", null);
	}

	@Override
	public void glBindTexture(int target, int texture)
	{
		Before("glBindTexture", target, texture);
		super.glBindTexture(target, texture);
		After("glBindTexture", null);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor)
	{
		Before("glBlendFunc", sfactor, dfactor);
		super.glBlendFunc(sfactor, dfactor);
		After("glBlendFunc", null);
	}

	@Override
	public void glClear(int mask)
	{
		Before("glClear", mask);
		super.glClear(mask);
		After("glClear", null);
	}

	@Override
	public void glClearColor(float red, float green, float blue, float alpha)
	{
		Before("glClearColor", red, green, blue, alpha);
		super.glClearColor(red, green, blue, alpha);
		After("glClearColor", null);
	}

	@Override
	public void glCompileShader(int shader)
	{
		Before("glCompileShader", shader);
		super.glCompileShader(shader);
		After("glCompileShader", null);
	}

	@Override
	public int glCreateProgram()
	{
		Before("glCreateProgram");
		return After("glCreateProgram", super.glCreateProgram());
	}

	@Override
	public int glCreateShader(int type)
	{
		Before("glCreateShader", type);
		return After("glCreateShader", super.glCreateShader(type));
	}

	@Override
	public void glDepthFunc(int func)
	{
		Before("glDepthFunc", func);
		super.glDepthFunc(func);
		After("glDepthFunc", null);
	}

	@Override
	public void glDepthMask(boolean flag)
	{
		Before("glDepthMask", flag);
		super.glDepthMask(flag);
		After("glDepthMask", null);
	}

	@Override
	public void glDrawArrays(int mode, int first, int count)
	{
		Before("glDrawArrays", mode, first, count);
		super.glDrawArrays(mode, first, count);
		After("glDrawArrays", null);
	}

	@Override
	public void glEnable(int cap)
	{
		Before("glEnable", cap);
		super.glEnable(cap);
		After("glEnable", null);
	}

	@Override
	public void glEnableVertexAttribArray(int index)
	{
		Before("glEnableVertexAttribArray", index);
		super.glEnableVertexAttribArray(index);
		After("glEnableVertexAttribArray", null);
	}

	@Override
	public void glFinish()
	{
		Before("glFinish");
		super.glFinish();
		After("glFinish", null);
	}

	@Override
	public void glGenTextures(int n, int[] textures, int offset)
	{
		// The array is logged by identity, so the generated ids do not appear in the trace.
		Before("glGenTextures", n, textures, offset);
		super.glGenTextures(n, textures, offset);
		After("glGenTextures", null);
	}

	@Override
	public void glGetIntegerv(int pname, int[] params, int offset)
	{
		Before("glGetIntegerv", pname, params, offset);
		super.glGetIntegerv(pname, params, offset);
		After("glGetIntegerv", null);
	}

	@Override
	public String glGetProgramInfoLog(int program)
	{
		Before("glGetProgramInfoLog", program);
		return After("glGetProgramInfoLog", super.glGetProgramInfoLog(program));
	}

	@Override
	public String glGetShaderInfoLog(int shader)
	{
		Before("glGetShaderInfoLog", shader);
		return After("glGetShaderInfoLog", super.glGetShaderInfoLog(shader));
	}

	@Override
	public void glGetShaderiv(int shader, int pname, int[] params, int offset)
	{
		Before("glGetShaderiv", shader, pname, params, offset);
		super.glGetShaderiv(shader, pname, params, offset);
		After("glGetShaderiv", null);
	}

	@Override
	public int glGetUniformLocation(int program, String name)
	{
		Before("glGetUniformLocation", program, name);
		return After("glGetUniformLocation", super.glGetUniformLocation(program, name));
	}

	@Override
	public boolean glLinkProgram(int program)
	{
		Before("glLinkProgram", program);
		// The link status is boxed to Boolean for After and unboxed again on return.
		return After("glLinkProgram", super.glLinkProgram(program));
	}

	@Override
	public void glPixelStorei(int pname, int param)
	{
		Before("glPixelStorei", pname, param);
		super.glPixelStorei(pname, param);
		After("glPixelStorei", null);
	}

	@Override
	public void glShaderSource(int shader, String string)
	{
		Before("glShaderSource", shader, string);
		super.glShaderSource(shader, string);
		After("glShaderSource", null);
	}

	@Override
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
	{
		// pixels may be null, as when GlTwTexture.LoadRows only allocates storage; it is then
		// logged as null.
		Before("glTexImage2D", target, level, internalformat, width, height, border, format, type, pixels);
		super.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
		After("glTexImage2D", null);
	}

	@Override
	public void glTexParameteri(int target, int pname, int param)
	{
		Before("glTexParameteri", target, pname, param);
		super.glTexParameteri(target, pname, param);
		After("glTexParameteri", null);
	}

	@Override
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels)
	{
		Before("glTexSubImage2D", target, level, xoffset, yoffset, width, height, format, type, pixels);
		super.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
		After("glTexSubImage2D", null);
	}

	@Override
	public void glUniform1f(int location, float x)
	{
		Before("glUniform1f", location, x);
		super.glUniform1f(location, x);
		After("glUniform1f", null);
	}

	@Override
	public void glUniform1i(int location, int x)
	{
		Before("glUniform1i", location, x);
		super.glUniform1i(location, x);
		After("glUniform1i", null);
	}

	@Override
	public void glUniform2f(int location, float x, float y)
	{
		Before("glUniform2f", location, x, y);
		super.glUniform2f(location, x, y);
		After("glUniform2f", null);
	}

	@Override
	public void glUseProgram(int program)
	{
		Before("glUseProgram", program);
		super.glUseProgram(program);
		After("glUseProgram", null);
	}

	@Override
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr)
	{
		Before("glVertexAttribPointer", indx, size, type, normalized, stride, ptr);
		super.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
		After("glVertexAttribPointer", null);
	}

	@Override
	public void glViewport(int x, int y, int width, int height)
	{
		Before("glViewport", x, y, width, height);
		super.glViewport(x, y, width, height);
		After("glViewport", null);
	}
}
