package com.pelvaro.graphics.gl;

import android.graphics.RectF;
import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.LogHelper;

/**
 * Shared base for the session and magnifier programs: builds one GL program from a fixed vertex
 * shader and a subclass fragment shader, and draws a single six-vertex rectangle per frame.
 */
abstract class GlTwProgramBase<T extends IcaSessionImage> extends GlTwBase {
    /**
     * The vertex shader passes positions through unchanged, so every spatial coordinate placed on
     * the surface must already be in normalized device coordinates.
     */
    private static final String VERTEX_TEXTURE_SOURCE =
        "varying vec2 v_TextureCoordinates;\n" +
        "attribute vec2 a_TextureCoordinates;\n" +
        "attribute vec4 a_Position;\n" +
        "void main() {\n" +
        "\tv_TextureCoordinates = a_TextureCoordinates;\n" +
        "\tgl_Position = a_Position;\n" +
        "}\n"
    ;

    /**
     * The target surface rectangle.
     */
    private final GlTwRect m_surface;

    final int programId;
    final OpenGlHook hook;

    /**
     * Scratch variables for cropped texture coordinates
     */
    private RectF m_rectfSpatialScratch = new RectF();
    private RectF m_rectfTextureScratch = new RectF();

    ViewportInfo lastViewportInfo = null;

    /**
     * Throws at construction if the program cannot be created, a shader fails to compile, or
     * linking reports a non-empty log, so no half-built program survives.
     */
    GlTwProgramBase(String sName, OpenGlHook hook, OpenGlGlobalState globalState) {
        this.hook = hook;
        String sLogPrefix = this.getClass().getSimpleName() +
            ".CompileProgram(" + sName + ") - ";

        programId = hook.glCreateProgram();
        if (programId == 0)
            throw new RuntimeException();
        if (GlTwBase.featureEnabledLevel4) {
            LogHelper.info(
                1024L,
                sLogPrefix + "Program id: " + programId
            );
        }
        hook.glAttachShader(programId, CompileShader(hook, GLES20.GL_VERTEX_SHADER, VERTEX_TEXTURE_SOURCE));

        // Each program takes two fresh attribute slots from the shared state; binding them before
        // glLinkProgram is required, since bindings only take effect at link time.
        int attLocSpatial = globalState.AllocateVertexAttribSlot();
        int attLocTexture = globalState.AllocateVertexAttribSlot();
        hook.glBindAttribLocation(programId, attLocSpatial, "a_Position");
        hook.glBindAttribLocation(programId, attLocTexture, "a_TextureCoordinates");

        m_surface = new GlTwRect(
            sName, hook,
            attLocSpatial, attLocTexture
        );

        // getFragmentShaderSource is an overridable method called from this constructor, so
        // subclass overrides run before their own fields are assigned and must not depend on them.
        hook.glAttachShader(programId, CompileShader(hook, GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource()));
        // A failed link with an empty or null info log is not treated as an error and construction
        // continues.
        if (! hook.glLinkProgram(programId)) {
            String error = hook.glGetProgramInfoLog(programId);
            if (error != null && error.length() > 0) {
                LogHelper.error(
                    1024L,
                    sLogPrefix + "Error occurred linking program:\n" + error
                );
                throw new RuntimeException(error);
            }
        }
        return;
    }

    /**
     * Gets the particular Color Model rules for culling vertex
     * coordinates to the clipping frame.
     * @param cvs current viewport state
     * @param rectfSpatial receive the spatial coordinates [left,top,right,bottom]
     * @param rectfTexture receive the texture coordinates [left,top,right,bottom]
     * @return {@code true} if the coordinates were recalculated and the surface should be placed again,
     *         or {@code false} if they are unchanged.
     */
    protected abstract boolean CalculateVerticesImpl(
        final @NonNull ViewportInfo cvs,
        @NonNull RectF rectfSpatial, @NonNull RectF rectfTexture
    );

    /**
     * Gets the particular Color Model rules for culling vertex
     * coordinates to the clipping frame. Also logs the computed
     * vertices if logging is enabled.
     * @param cvs current viewport state
     * @param rectfSpatial receive the spatial coordinates [left,top,right,bottom]
     * @param rectfTexture receive the texture coordinates [left,top,right,bottom]
     * @return {@code true} if the coordinates were recalculated and the surface should be placed again,
     *         or {@code false} if they are unchanged.
     */
    private boolean CalculateVertices(
        final @NonNull ViewportInfo cvs,
        @NonNull RectF rectfSpatial, @NonNull RectF rectfTexture
    ) {
        boolean returnValue = CalculateVerticesImpl(cvs, rectfSpatial, rectfTexture);

        // Logs the vertices as returned by the subclass, before any AdjustVertices scaling;
        // DrawFrame logs them again after adjustment.
        if (LogHelper.shouldLog(2, 33792L)) {
            LogHelper.verbose(33792L, "Rectangle of spatial vertices: " + Utils.RectToString(rectfSpatial));
            LogHelper.verbose(33792L, "Rectangle of texture vertices: " + Utils.RectToString(rectfTexture));
        }

        return returnValue;
    }

    /**
     * Gets the common header of the fragment shader.
     * @return snippet of GLSL code to insert into the fragment shader source.
     */
    String getFragmentShaderSource() {
        return
            "#ifdef GL_ES\n" +
            "precision highp float;\n" +
            "#endif\n" +
            "varying vec2 v_TextureCoordinates;\n"
        ;
    }

    private static int CompileShader(
        @NonNull OpenGlHook hook, int type, final @NonNull String source)
    {
        final int id = hook.glCreateShader(type);
        if (id == 0)
            throw new RuntimeException("Failed to compile Shader: type=" + type + ", source=" + source);

        hook.glShaderSource(id, source);
        hook.glCompileShader(id);

        int[] result = {0};
        hook.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, result, 0);
        if (result[0] != GLES20.GL_TRUE) {
            // compilation must have failed
            String error = hook.glGetShaderInfoLog(id);
            LogHelper.error(
                1024L,
                "Failed to compile shader: " + error
            );

            throw new RuntimeException("Failed to compile Shader: type = " + type + ", error=" + error + ", source=" + source);
        }
        return id;
    }

    void AdjustVertices(T image, ViewportInfo cvs, RectF rectfSpatial, RectF rectfTexture) {
        // no default implementation needed.
    }

    /**
     * Vertices are recomputed and re-placed only when CalculateVertices reports a change;
     * otherwise the surface keeps the previously placed rectangle and is simply drawn again.
     */
    public void DrawFrame(T image, ViewportInfo cvs) {
        hook.glUseProgram(programId);

        // In full screen the first viewport seen is reused for every later frame, so viewport
        // changes are ignored until full screen ends.
        if ( SessionUiController.getInstance().isFullscreen() && lastViewportInfo != null ) {
            // In full screen, keep drawing with the previously used viewport.
            cvs = lastViewportInfo;
        }

        // The scratch rectangles are reused across frames, so when nothing changed they still hold
        // the last values.
        if (CalculateVertices(cvs, m_rectfSpatialScratch, m_rectfTextureScratch)) {
            AdjustVertices(image, cvs, m_rectfSpatialScratch, m_rectfTextureScratch);

            if (LogHelper.shouldLog(2, 33792L)) {
                LogHelper.verbose(33792L, "Rectangle of spatial vertices: " + Utils.RectToString(m_rectfSpatialScratch));
                LogHelper.verbose(33792L, "Rectangle of texture vertices: " + Utils.RectToString(m_rectfTextureScratch));
            }

            m_surface.Place(m_rectfSpatialScratch, m_rectfTextureScratch, 0);
        }
        // Six vertices form two triangles covering the placed rectangle.
        hook.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        // Recorded after drawing, so the full-screen substitution uses the viewport actually drawn
        // with.
        lastViewportInfo = cvs;
    }
}
