// Stand-in for Spotlight (com.takusemba:spotlight is not served here): an overlay over the activity
// that dims the screen around each target in turn, with the target's description beside it; a tap
// moves to the next target, and after the last the overlay goes and the ended listener is called.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * In this stub, the duration and interpolator only fade the whole overlay in, and each target's
 * hole is cut at full size at once, unlike Spotlight, which also animates each target's circle
 * opening with them. The started listener is called as soon as the fade begins, not when it ends.
 */
class Spotlight private constructor(private val activity: Activity) {
    private var duration = 1000L
    private var interpolator: TimeInterpolator? = null
    private var targets: List<SimpleTarget> = emptyList()
    private var startedListener: OnSpotlightStartedListener? = null
    private var endedListener: OnSpotlightEndedListener? = null

    fun setDuration(duration: Long): Spotlight {
        this.duration = duration
        return this
    }

    fun setAnimation(interpolator: TimeInterpolator): Spotlight {
        this.interpolator = interpolator
        return this
    }

    fun setTargets(vararg targets: SimpleTarget): Spotlight {
        this.targets = targets.toList()
        return this
    }

    fun setOnSpotlightStartedListener(listener: OnSpotlightStartedListener): Spotlight {
        startedListener = listener
        return this
    }

    fun setOnSpotlightEndedListener(listener: OnSpotlightEndedListener): Spotlight {
        endedListener = listener
        return this
    }

    fun start() {
        val decor = activity.window.decorView as ViewGroup
        val overlay = Overlay()
        decor.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.alpha = 0f
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start()
        startedListener?.onStarted()
        overlay.show(0)
    }

    @SuppressLint("ViewConstructor")
    private inner class Overlay : FrameLayout(activity) {
        private var index = 0
        private val dim = Paint().apply { color = Color.argb(200, 0, 0, 0) }
        private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        val description = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER }

        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            isClickable = true
            addView(description, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            setOnClickListener { show(index + 1) }
        }

        fun show(i: Int) {
            index = i
            if (i >= targets.size) {
                (parent as ViewGroup?)?.removeView(this)
                endedListener?.onEnded()
                return
            }
            val target = targets[i]
            description.text = target.description
            description.y = target.point.y + target.radius
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dim)
            if (index < targets.size) {
                val target = targets[index]
                canvas.drawCircle(target.point.x, target.point.y, target.radius, hole)
            }
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Spotlight(activity)
    }
}
