package viewcompat

import android.view.View
import androidx.core.view.WindowInsetsCompat

fun interface InsetsListener {
    fun onApplyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat
}
