// Stand-in for an obfuscated store class (no served androidx build has it under this name): built
// with a Context and a flag; StoreBinding gives it the handler its callbacks are posted on.
package androidx.emoji2.text

import android.content.Context
import android.os.Handler

class o_2(context: Context, val flag: Boolean) {
    val context: Context = context.applicationContext ?: context
    var handler: Handler? = null
}
