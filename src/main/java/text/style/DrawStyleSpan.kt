package text.style

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.m_2
import androidx.compose.ui.graphics.o0_2
import androidx.compose.ui.graphics.p0_2
import drawing.DrawStyle
import drawing.Fill
import drawing.Stroke

/**
 * Span that applies a [DrawStyle] (fill or stroke) to the text paint.
 */
class DrawStyleSpan(
    private val drawStyle: DrawStyle
) : CharacterStyle(), UpdateAppearance {

    /**
     * Only the Stroke case writes width, miter, join, cap and path effect. Fill changes just the
     * style and leaves any earlier stroke values on the paint.
     */
    override fun updateDrawState(textPaint: TextPaint?) {
        if (textPaint == null) {
            return
        }
        when (val style = drawStyle) {
            Fill.INSTANCE -> {
                textPaint.style = Paint.Style.FILL
            }
            is Stroke -> {
                textPaint.style = Paint.Style.STROKE
                textPaint.strokeWidth = style.width
                textPaint.strokeMiter = style.miter
                textPaint.strokeJoin = style.join.toPaintJoin()
                textPaint.strokeCap = style.cap.toPaintCap()
                // A null path effect clears any effect already set on the paint.
                textPaint.pathEffect = style.pathEffect?.let { m_2.a(it) }
            }
        }
    }

    /**
     * Cap values that match none of the three fall back to BUTT instead of failing.
     */
    private fun Int.toPaintCap(): Paint.Cap {
        return when (this) {
            o0_2.b.a() -> Paint.Cap.BUTT
            o0_2.b.b() -> Paint.Cap.ROUND
            o0_2.b.c() -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }

    /**
     * Join values that match none of the three fall back to MITER.
     */
    private fun Int.toPaintJoin(): Paint.Join {
        return when (this) {
            p0_2.b.b() -> Paint.Join.MITER
            p0_2.b.c() -> Paint.Join.ROUND
            p0_2.b.a() -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }
}
