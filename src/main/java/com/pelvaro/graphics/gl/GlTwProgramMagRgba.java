/*
 * Draws the magnifier from an RGBA texture. The constructor binds the sampler unit. DrawFrame
 * uploads the session size before the parent draw. Inside the circle, the shader swaps the red and
 * blue channels of each texel.
 */
package com.pelvaro.graphics.gl;

import app.geometry.Point2;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageRgba;

public class GlTwProgramMagRgba extends GlTwProgramMag<IcaSessionImageRgba> {
    GlTwProgramMagRgba(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iAttrRgbaTexture, Point2 cursorLocation
    ) {
        super(sName, hook, globalState, cursorLocation);
        // The program must be in use before glUniform1i can bind the sampler to its texture unit.
        hook.glUseProgram(programId);
        final int iRgbaTextureLoc = hook.glGetUniformLocation(programId, "rgba_texture");
        hook.glUniform1i(iRgbaTextureLoc, iAttrRgbaTexture);
    }
    
    @Override
    protected String getFragmentShaderSource() {
        // A texel whose three colour channels are exactly 0 gets alpha 0.01; other texels keep
        // their own alpha. The .bgra swizzle then swaps red and blue, so a texel (0.2, 0.5, 0.9,
        // 1) is written as (0.9, 0.5, 0.2, 1).
        return super.getFragmentShaderSource() +
            "uniform sampler2D rgba_texture;\n" +
            "void main() {\n" +
            "    if (! SetFragColor(v_TextureCoordinates))\n" +
            "        return;\n" +
            "    vec4 v4FragColorBgra = texture2D(rgba_texture, v_TextureCoordinates);\n" +
            "    if(v4FragColorBgra.b == 0.0 && v4FragColorBgra.g == 0.0 && v4FragColorBgra.r == 0.0){ \n" +
            "        v4FragColorBgra.a = 0.01; \n" +
            "     } \n" +
            "     gl_FragColor = v4FragColorBgra.bgra;\n" +
            "}\n"
        ;
    }
    
    @Override
    public void DrawFrame(IcaSessionImageRgba image, ViewportInfo cvs) {
        final ViewportInfo.ImmutableRect rectSessionSize = cvs.getSessionSize();
        hook.glUseProgram(programId);
        // SetFragColor needs the session size to map texture coordinates onto session pixels when
        // it tests the circle.
        hook.glUniform2f(sessionSizeLocation, rectSessionSize.width(), rectSessionSize.height());
        super.DrawFrame(image, cvs);
    }
}
