/*
 * Applies a Compose DrawStyle to the TextPaint each time the span updates drawing state. Fill only
 * switches the paint to fill style, leaving any stroke settings already on the paint. Stroke
 * switches to stroke style and copies width, miter, join, cap and path effect, with the two
 * private mappers turning the Compose cap and join values into Paint enums.
 */
package text.style

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Span that applies a [DrawStyle] (fill or stroke) to the text paint.
 */
class DrawStyleSpan(
    private val drawStyle: DrawStyle
) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(textPaint: TextPaint?) {
        // A null paint is ignored, so the call does nothing.
        if (textPaint == null) {
            return
        }
        when (val style = drawStyle) {
            Fill -> {
                textPaint.style = Paint.Style.FILL
            }
            is Stroke -> {
                textPaint.style = Paint.Style.STROKE
                textPaint.strokeWidth = style.width
                textPaint.strokeMiter = style.miter
                textPaint.strokeJoin = style.join.toPaintJoin()
                textPaint.strokeCap = style.cap.toPaintCap()
                // A stroke without a path effect sets null, which removes any effect left on the
                // paint.
                textPaint.pathEffect = style.pathEffect?.asAndroidPathEffect()
            }
        }
    }

    private fun StrokeCap.toPaintCap(): Paint.Cap {
        return when (this) {
            StrokeCap.Butt -> Paint.Cap.BUTT
            StrokeCap.Round -> Paint.Cap.ROUND
            StrokeCap.Square -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }

    private fun StrokeJoin.toPaintJoin(): Paint.Join {
        return when (this) {
            StrokeJoin.Miter -> Paint.Join.MITER
            StrokeJoin.Round -> Paint.Join.ROUND
            StrokeJoin.Bevel -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }
}
