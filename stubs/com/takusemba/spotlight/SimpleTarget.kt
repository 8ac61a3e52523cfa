// Stand-in for Spotlight (com.takusemba:spotlight is not served here): a target is a point on the
// screen, taken from a view's centre, with a radius and a description.
package com.takusemba.spotlight

import android.app.Activity
import android.graphics.PointF
import android.view.View

class SimpleTarget private constructor(val point: PointF, val radius: Float, val description: String) {

    class Builder(private val activity: Activity) {
        private var point = PointF()
        private var radius = 100f
        private var description = ""

        fun setPoint(view: View?): Builder {
            if (view != null) {
                val location = IntArray(2)
                view.getLocationInWindow(location)
                point = PointF(location[0] + view.width / 2f, location[1] + view.height / 2f)
            }
            return this
        }

        fun setRadius(radius: Float): Builder {
            this.radius = radius
            return this
        }

        fun setDescription(description: String): Builder {
            this.description = description
            return this
        }

        fun build() = SimpleTarget(point, radius, description)
    }
}
