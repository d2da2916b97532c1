/*
 * GlTwTexture, GlTwRect and GlTwProgramSessionRgba issue their GL calls through this interface
 * rather than GLES20, so choosing OpenGlNoDbg or OpenGlDbg as the hook turns tracing and error
 * checks on or off without changing them. glGetError is not part of it; OpenGlDbg calls it on
 * GLES20 itself.
 */
package com.pelvaro.graphics.gl;

import java.nio.Buffer;

/**
 * The OpenGL ES 2.0 entry points the thinwire GL renderer uses; OpenGlNoDbg calls GLES20 directly,
 * OpenGlDbg traces the calls and checks glGetError after each.
 */
public interface OpenGlHook
{
	void glActiveTexture(int texture);

	void glAttachShader(int program, int shader);

	void glBindAttribLocation(int program, int index, String name);

	void glBindTexture(int target, int texture);

	void glBlendFunc(int sfactor, int dfactor);

	void glClear(int mask);

	void glClearColor(float red, float green, float blue, float alpha);

	void glCompileShader(int shader);

	int glCreateProgram();

	int glCreateShader(int type);

	void glDepthFunc(int func);

	void glDepthMask(boolean flag);

	void glDrawArrays(int mode, int first, int count);

	void glEnable(int cap);

	void glEnableVertexAttribArray(int index);

	void glFinish();

	/**
	 * Writes n names into textures from offset; GlTwTexture treats a returned 0 as failure and
	 * throws.
	 */
	void glGenTextures(int n, int[] textures, int offset);

	void glGetIntegerv(int pname, int[] params, int offset);

	String glGetProgramInfoLog(int program);

	String glGetShaderInfoLog(int shader);

	void glGetShaderiv(int shader, int pname, int[] params, int offset);

	int glGetUniformLocation(int program, String name);

	/**
	 * Links the program and returns whether GL_LINK_STATUS reports success.
	 */
	boolean glLinkProgram(int program);

	void glPixelStorei(int pname, int param);

	void glShaderSource(int shader, String string);

	/**
	 * pixels may be null to allocate storage only, as GlTwTexture.LoadRows does when the size
	 * changes.
	 */
	void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);

	void glTexParameteri(int target, int pname, int param);

	/**
	 * LoadRows passes an xoffset of 0 and the full width on each call, varying only yoffset and
	 * height per row span.
	 */
	void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);

	void glUniform1f(int location, float x);

	void glUniform1i(int location, int x);

	void glUniform2f(int location, float x, float y);

	void glUseProgram(int program);

	void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr);

	void glViewport(int x, int y, int width, int height);
}
