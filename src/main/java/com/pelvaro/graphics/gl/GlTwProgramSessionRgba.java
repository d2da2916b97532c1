package com.pelvaro.graphics.gl;

import com.pelvaro.graphics.IcaSessionImageRgba;

/**
 * Session drawing from a texture whose channels are stored in BGRA order; pixels with alpha 0
 * leave the underlay visible.
 */
public class GlTwProgramSessionRgba extends GlTwProgramSession<IcaSessionImageRgba> {
    GlTwProgramSessionRgba(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iAttrRgbaTexture
    ) {
        super(sName, hook, globalState);
        hook.glUseProgram(programId);
        final int iRgbaTextureLoc = hook.glGetUniformLocation(programId, "rgba_texture");
        hook.glUniform1i(iRgbaTextureLoc, iAttrRgbaTexture);
    }

    @Override
    protected String getFragmentShaderSource() {
        return super.getFragmentShaderSource() +
            "uniform sampler2D rgba_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(rgba_texture, v_TextureCoordinates).bgra;\n" +
            "}\n"
        ;
    }
}
