package com.evnovio.kutil.view

import android.view.View

object ViewTools {
    /**
     * Whether the point (window coordinates, as a MotionEvent dispatched to the activity has them)
     * lies inside the view.
     */
    fun isTouchPointInView(view: View?, x: Float, y: Float): Boolean {
        if (view == null) return false
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return x >= location[0] && x <= location[0] + view.width && y >= location[1] && y <= location[1] + view.height
    }
}
