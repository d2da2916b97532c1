/*
 * Draws the magnifier from separate Y and UV plane textures and converts them to RGB inside the
 * circle. Plane rows are Y-stride wide, so two steps work together. AdjustVertices shrinks the
 * texture x range by width/stride. DrawFrame passes the stride as the session width, so the
 * shader's coordinate times size gives back session x.
 */
package com.pelvaro.graphics.gl;

import app.geometry.Point2;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;

public class GlTwProgramMagYuv extends  GlTwProgramMag<IcaSessionImageYuv> {
    GlTwProgramMagYuv(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iAttrYTexture, int iAttrUvTexture,
        Point2 cursorLocation
    ) {
        super(sName, hook, globalState, cursorLocation);
        // The program must be bound first so that both sampler uniforms reach it.
        hook.glUseProgram(programId);
        final int yTextureLoc = hook.glGetUniformLocation(programId, "y_texture");
        final int uvTextureLoc = hook.glGetUniformLocation(programId, "uv_texture");
        hook.glUniform1i(yTextureLoc, iAttrYTexture);
        hook.glUniform1i(uvTextureLoc, iAttrUvTexture);
        return;
    }
    
    @Override
    protected String getFragmentShaderSource() {
        // U is read from the left half of uv_texture and V from the right half, at the same row.
        // As a worked case, y=0.5, u=v=0.5 gives 1.1643*(0.5-0.0625)≈0.509 on all three channels,
        // a mid grey.
        return super.getFragmentShaderSource() +
            "uniform sampler2D y_texture;\n" +
            "uniform sampler2D uv_texture;\n" +
            "void main() {\n" +
            "    if (! SetFragColor(v_TextureCoordinates))\n" +
            "        return;\n" +
            "    float y = texture2D(y_texture, v_TextureCoordinates).r;\n" +
            "    float u = texture2D(uv_texture, vec2(v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
            "    float v = texture2D(uv_texture, vec2(0.5 + v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
            "    y = 1.1643 * (y - 0.0625);\n" +
            "    u = u - 0.5;\n" +
            "    v = v - 0.5;\n" +
            "    float r = y + (1.5958 * v);\n" +
            "    float g = y - (0.39173 * u) - (0.81290 * v);\n" +
            "    float b = y + (2.017 * u);\n" +
            "    gl_FragColor = vec4(r,g,b,1.0);\n" +
            "}\n"
        ;
    }
    
    @Override
    public void DrawFrame(IcaSessionImageYuv image, ViewportInfo cvs) {
        hook.glUseProgram(programId);
        // A session width of 1000 with stride 1024 gives an adjusted texture x of
        // 0.5*1000/1024≈0.488. Times 1024, that is 500, the real session x the circle test needs.
        hook.glUniform2f(sessionSizeLocation, image.getiYStride(), cvs.getSessionSize().height());
        super.DrawFrame(image, cvs);
    }
    
    @Override
    protected void AdjustVertices(IcaSessionImageYuv image, ViewportInfo cvs, RectF rectfSpatial, RectF rectfTexture) {
        // Only the horizontal coordinates are scaled, since only the row length is padded. With
        // width 1000 and stride 1024, the factor is about 0.977, so the stride padding past column
        // 1000 is not sampled.
        final float fFrameWidthCorrection = cvs.getSessionSize().width() / ((float) image.getiYStride());
        rectfTexture.left *= fFrameWidthCorrection;
        rectfTexture.right *= fFrameWidthCorrection;
    }
}
