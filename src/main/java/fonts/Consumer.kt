/*
 * Callback that receives a typeface once it has been loaded.
 */
package fonts

import android.graphics.Typeface

/** Receives a loaded typeface. */
fun interface Consumer {
    fun accept(typeface: Typeface)
}
