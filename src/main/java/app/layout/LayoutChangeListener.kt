package app.layout

import android.view.View

import com.google.android.material.carousel.CarouselLayoutManager

import io.sentry.android.replay.d0_2

/**
 * Mode 0 expects a CarouselLayoutManager target; any other mode expects a d0_2, and a mismatch
 * fails on the first layout pass.
 */
class LayoutChangeListener(@JvmField val mode: Int, @JvmField val target: Any?) :
    View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (mode) {
            0 -> handleMaterialCarouselLayoutChange(view, target as CarouselLayoutManager,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)
            else -> handleSentryLayoutChange(view, target as d0_2,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)
        }
    }

    private fun handleSentryLayoutChange(
        view: View,
        recorder: d0_2,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only size changes count. A pure move is ignored: 0..100 shifted to 20..120 keeps width
        // 100.
        val widthChanged = right - left != oldRight - oldLeft
        val heightChanged = bottom - top != oldBottom - oldTop
        if (widthChanged || heightChanged) {
            val trackedReference = recorder.g.lastOrNull()
            val trackedView = trackedReference?.get()
            // only react when the changed view is the one currently tracked
            if (view == trackedView) {
                recorder.h(view)
            }
        }
    }

    private fun handleMaterialCarouselLayoutChange(
        view: View,
        carousel: CarouselLayoutManager,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val widthChanged = right - left != oldRight - oldLeft
        val heightChanged = bottom - top != oldBottom - oldTop
        if (widthChanged || heightChanged) {
            // Posted so the carousel work runs after the current layout pass completes, not inside
            // it.
            view.post(LayoutRunnable(0, carousel))
        }
    }
}
