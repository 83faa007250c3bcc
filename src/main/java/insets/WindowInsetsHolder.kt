package insets

import android.view.WindowInsets

/** The window insets handed to an [InsetsListener]. */
class WindowInsetsHolder(@JvmField val impl: WindowInsets)
