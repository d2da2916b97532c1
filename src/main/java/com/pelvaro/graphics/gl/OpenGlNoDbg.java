/*
 * Implements OpenGlHook by passing every call, with its arguments unchanged, to the static GLES20
 * method of the same name and returning that method's result. Each method must therefore run on a
 * thread that has a current OpenGL ES 2.0 context. GL errors stay in the GL error state for the
 * caller to read. glLinkProgram is the one method that does more than forward: it also reads the
 * link status back so the caller gets a boolean.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Calls GLES20 directly, with no tracing or error checks.
 */
public class OpenGlNoDbg implements OpenGlHook
{
	@Override
	public void glActiveTexture(int texture)
	{
		GLES20.glActiveTexture(texture);
	}

	@Override
	public void glAttachShader(int program, int shader)
	{
		GLES20.glAttachShader(program, shader);
	}

	@Override
	public void glBindAttribLocation(int program, int index, String name)
	{
		GLES20.glBindAttribLocation(program, index, name);
	}

	@Override
	public void glBindTexture(int target, int texture)
	{
		GLES20.glBindTexture(target, texture);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public void glClear(int mask)
	{
		GLES20.glClear(mask);
	}

	@Override
	public void glClearColor(float red, float green, float blue, float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
	}

	@Override
	public void glCompileShader(int shader)
	{
		GLES20.glCompileShader(shader);
	}

	@Override
	public int glCreateProgram()
	{
		return GLES20.glCreateProgram();
	}

	@Override
	public int glCreateShader(int type)
	{
		return GLES20.glCreateShader(type);
	}

	@Override
	public void glDepthFunc(int func)
	{
		GLES20.glDepthFunc(func);
	}

	@Override
	public void glDepthMask(boolean flag)
	{
		GLES20.glDepthMask(flag);
	}

	@Override
	public void glDrawArrays(int mode, int first, int count)
	{
		GLES20.glDrawArrays(mode, first, count);
	}

	@Override
	public void glEnable(int cap)
	{
		GLES20.glEnable(cap);
	}

	@Override
	public void glEnableVertexAttribArray(int index)
	{
		GLES20.glEnableVertexAttribArray(index);
	}

	@Override
	public void glFinish()
	{
		GLES20.glFinish();
	}

	/**
	 * GLES20 writes n texture names into textures starting at index offset, so the array needs at
	 * least offset + n slots.
	 */
	@Override
	public void glGenTextures(int n, int[] textures, int offset)
	{
		GLES20.glGenTextures(n, textures, offset);
	}

	@Override
	public void glGetIntegerv(int pname, int[] params, int offset)
	{
		// Writes the value or values for pname into params from index offset; multi-valued names
		// such as GL_VIEWPORT fill four slots.
		GLES20.glGetIntegerv(pname, params, offset);
	}

	@Override
	public String glGetProgramInfoLog(int program)
	{
		return GLES20.glGetProgramInfoLog(program);
	}

	@Override
	public String glGetShaderInfoLog(int shader)
	{
		return GLES20.glGetShaderInfoLog(shader);
	}

	@Override
	public void glGetShaderiv(int shader, int pname, int[] params, int offset)
	{
		// Writes one int at params[offset]; with GL_COMPILE_STATUS it is GL_TRUE after a
		// successful glCompileShader.
		GLES20.glGetShaderiv(shader, pname, params, offset);
	}

	@Override
	public int glGetUniformLocation(int program, String name)
	{
		return GLES20.glGetUniformLocation(program, name);
	}

	/**
	 * Links, then queries GL_LINK_STATUS so that a failed link comes back as false; the reason can
	 * then be read with glGetProgramInfoLog.
	 */
	@Override
	public boolean glLinkProgram(int program)
	{
		GLES20.glLinkProgram(program);
		// glGetProgramiv writes its single result into aiStatus[0].
		int[] aiStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, aiStatus, 0);
		// Any status other than GL_TRUE, including GL_FALSE, counts as failure.
		return aiStatus[0] == GLES20.GL_TRUE;
	}

	@Override
	public void glPixelStorei(int pname, int param)
	{
		GLES20.glPixelStorei(pname, param);
	}

	@Override
	public void glShaderSource(int shader, String string)
	{
		GLES20.glShaderSource(shader, string);
	}

	@Override
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
	{
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public void glTexParameteri(int target, int pname, int param)
	{
		GLES20.glTexParameteri(target, pname, param);
	}

	@Override
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels)
	{
		GLES20.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	@Override
	public void glUniform1f(int location, float x)
	{
		GLES20.glUniform1f(location, x);
	}

	@Override
	public void glUniform1i(int location, int x)
	{
		GLES20.glUniform1i(location, x);
	}

	@Override
	public void glUniform2f(int location, float x, float y)
	{
		GLES20.glUniform2f(location, x, y);
	}

	@Override
	public void glUseProgram(int program)
	{
		GLES20.glUseProgram(program);
	}

	@Override
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr)
	{
		// With a Buffer, GLES20 reads vertex data from the client-side buffer, and a stride of 0
		// means the values of size components are tightly packed.
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
	}

	@Override
	public void glViewport(int x, int y, int width, int height)
	{
		GLES20.glViewport(x, y, width, height);
	}
}
