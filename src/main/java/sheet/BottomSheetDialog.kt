/*
 * Pairs a dialog with a FrameLayout sheet and a behavior whose Y list holds sheet callbacks, null
 * entries included. A separate callback can also be kept in insetsCallback.
 */
package sheet

import android.app.Dialog
import android.content.Context
import android.widget.FrameLayout

/** A dialog showing its content in a bottom sheet; its behavior keeps the sheet's callbacks. */
class BottomSheetDialog(context: Context) : Dialog(context) {
    val bottomSheet = FrameLayout(context)
    val behavior = SheetBehavior()
    var insetsCallback: InsetsCallback? = null

    class SheetBehavior {
        @JvmField val Y: MutableList<InsetsCallback?> = ArrayList()
    }
}
