/*
 * Draws the whole session image from Y and UV plane textures, converting each fragment to opaque
 * RGB. The rectangles come from the parent class. This class only narrows the texture x range to
 * the part of each Y-stride row the session covers. The constructor binds both samplers to their
 * texture units.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;

public class GlTwProgramSessionYuv extends GlTwProgramSession<IcaSessionImageYuv> {
    GlTwProgramSessionYuv(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iAttrYTexture, int iAttrUvTexture
    ) {
        super(sName, hook, globalState);
        // Both glUniform1i calls apply to the bound program, so it has to be in use first.
        hook.glUseProgram(programId);
        final int yTextureLoc = hook.glGetUniformLocation(programId, "y_texture");
        final int uvTextureLoc = hook.glGetUniformLocation(programId, "uv_texture");
        hook.glUniform1i(yTextureLoc, iAttrYTexture);
        hook.glUniform1i(uvTextureLoc, iAttrUvTexture);
        return;
    }
    
    @Override
    protected void AdjustVertices(IcaSessionImageYuv image, ViewportInfo cvs, RectF rectfSpatial, RectF rectfTexture) {
        // The Y rows are stride wide while the session is narrower. For width 1280 and stride
        // 1536, right=1.0 becomes about 0.833, which leaves the padding columns out of the sampled
        // range.
        final float fFrameWidthCorrection = cvs.getSessionSize().width() / ((float) image.getiYStride());
        rectfTexture.left *= fFrameWidthCorrection;
        rectfTexture.right *= fFrameWidthCorrection;
    }
    
    @Override
    protected String getFragmentShaderSource() {
        // The UV texture holds U in its left half and V in its right half, so both reads halve x.
        // The 0.5 offset selects V. A pixel with y=0.0625 and u=v=0.5 comes out as black (0, 0, 0,
        // 1).
        return super.getFragmentShaderSource() +
            "uniform sampler2D y_texture;\n" +
            "uniform sampler2D uv_texture;\n" +
            "void main() {\n" +
            "    float y = texture2D(y_texture, v_TextureCoordinates).r;\n" +
            "    float u = texture2D(uv_texture, vec2(v_TextureCoordinates.x / 2.0, v_TextureCoordinates.y)).r;\n" +
            "    float v = texture2D(uv_texture, vec2(0.5 + (v_TextureCoordinates.x /2.0), v_TextureCoordinates.y)).r;\n" +
            "    y = 1.1643 * (y - 0.0625);\n" +
            "    u = u - 0.5;\n" +
            "    v = v - 0.5;\n" +
            "    float r = y + (1.5958 * v);\n" +
            "    float g = y - (0.39173 * u) - (0.81290 * v);\n" +
            "    float b = y + (2.017 * u);\n" +
            "    gl_FragColor = vec4(r, g, b, 1.0);\n" +
            "}\n"
        ;
    }
}
