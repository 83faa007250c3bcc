/*
 * Runs deferred layout work chosen by mode. Only mode 0 is handled, and any other mode does
 * nothing.
 */
package app.layout

import com.google.android.material.carousel.CarouselLayoutManager

/** Work posted from a layout listener so it runs after the current layout pass. */
class LayoutRunnable(private val mode: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (mode) {
            // The carousel's size changed: setting its alignment again drops the keylines it
            // computed for the old size and requests a layout that rebuilds them.
            0 -> (target as CarouselLayoutManager).let { it.setCarouselAlignment(it.carouselAlignment) }
        }
    }
}
