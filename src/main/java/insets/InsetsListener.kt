package insets

import android.view.View

/** Takes the window insets a view receives and returns the insets left for its children. */
interface InsetsListener {
    fun onApplyInsets(view: View, insets: WindowInsetsHolder): WindowInsetsHolder
}
