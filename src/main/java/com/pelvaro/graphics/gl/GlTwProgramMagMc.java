/*
 * Draws the magnifier from an external OES texture. The constructor points the rgba_texture
 * sampler at the given texture unit. DrawFrame uploads the session size and hands off to the
 * parent DrawFrame, which sets the circle uniforms and issues the draw. In the fragment shader,
 * SetFragColor decides whether a fragment samples the texture or keeps the black border or
 * transparent colour it already wrote.
 */
package com.pelvaro.graphics.gl;

import app.geometry.Point2;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

public class GlTwProgramMagMc extends GlTwProgramMag<IcaSessionImage> {
    GlTwProgramMagMc(
        String sName, OpenGlHook hook, OpenGlGlobalState globalState,
        int iAttrMediaCodecTexture, Point2 cursorLocation
    ) {
        super(sName, hook, globalState, cursorLocation);
        // glUniform1i writes to the program currently in use, so the program must be bound before
        // the sampler unit is set.
        hook.glUseProgram(programId);
        final int iRgbaTextureLoc = hook.glGetUniformLocation(programId, "rgba_texture");
        hook.glUniform1i(iRgbaTextureLoc, iAttrMediaCodecTexture);
        return;
    }
    
    @Override
    protected String getFragmentShaderSource() {
        // The extension directive has to come before the declarations in the parent header,
        // because the external sampler type is unknown without it.
        return
            "#extension GL_OES_EGL_image_external : require\n" +
            super.getFragmentShaderSource() +
            "uniform samplerExternalOES rgba_texture;\n" +
            "void main() {\n" +
            "\tif (SetFragColor(v_TextureCoordinates))\n" +
            "\t\tgl_FragColor = texture2D(rgba_texture, v_TextureCoordinates);\n" +
            "}\n"
        ;
    }
    
    @Override
    public void DrawFrame(IcaSessionImage image, ViewportInfo cvs) {
        final ViewportInfo.ImmutableRect rectSessionSize = cvs.getSessionSize();
        hook.glUseProgram(programId);
        // SetFragColor multiplies texture coordinates by this size to get session coordinates. It
        // is uploaded every frame, before the parent call draws.
        hook.glUniform2f(sessionSizeLocation, rectSessionSize.width(), rectSessionSize.height());
        super.DrawFrame(image, cvs);
    }
}
