package text.style

import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.j0_2
import androidx.compose.ui.text.platform.g_2
import geometry.Size

/**
 * Span that applies a shader brush; the [android.graphics.Shader] is only created once a size has been set.
 */
class ShaderBrushSpan(
    private val shaderBrush: j0_2,
    private val fontSize: Float
) : CharacterStyle(), UpdateAppearance {

    private var shaderSize: Long = Size.Companion.getUnspecified()
    private var cachedShader: Pair<Size, Shader>? = null

    /** Sets the size used to create the shader. */
    fun setShaderSize(size: Long) {
        shaderSize = size
    }

    /**
     * Text size is applied on every call. The shader is set only after setShaderSize has given a
     * specified size.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        g_2.a(textPaint, fontSize)
        if (shaderSize == Size.Companion.getUnspecified()) {
            return
        }

        // Reuse the cached shader while the size is unchanged
        val shader = cachedShader?.takeIf { (cachedSize, _) ->
            Size.areEqual(cachedSize.packedValue(), shaderSize)
        }?.second ?: shaderBrush.b(shaderSize)

        textPaint.shader = shader
        // The cache holds one entry, so a new size replaces it, and going back to an earlier size
        // builds the shader again.
        cachedShader = Size.fromPacked(shaderSize) to shader
    }
}
