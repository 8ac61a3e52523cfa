// Stand-in for circleprogress's ArcProgress (not served here): a view that draws its progress,
// 0 to 100, as an arc with the percentage in the middle.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The arc's own attributes in attrs are not read here, unlike the library's ArcProgress, which
 * styles itself from them.
 */
class ArcProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            invalidate()
        }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.LTGRAY }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.rgb(0, 121, 107) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textAlign = Paint.Align.CENTER }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        val stroke = width / 12f
        trackPaint.strokeWidth = stroke
        arcPaint.strokeWidth = stroke
        textPaint.textSize = width / 5f
        oval.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(oval, 135f, 270f, false, trackPaint)
        canvas.drawArc(oval, 135f, 270f * progress / 100, false, arcPaint)
        canvas.drawText("$progress%", width / 2f, height / 2f + textPaint.textSize / 3, textPaint)
    }
}
