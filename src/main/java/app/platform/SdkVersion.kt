/*
 * Answers whether the running platform is at least Android 15 and counts preview builds of that
 * release as matching by their codename.
 */
package app.platform

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object SdkVersion {
    // Reads the SDK extension versions once
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
        }
    }

    // Android 15, API 35
    val isAtLeastVanillaIceCream: Boolean
        get() = compareUpTo(
            Build.VERSION_CODES.VANILLA_ICE_CREAM
        )

    /**
     * Any release at or above api returns true, and anything below API 34 returns false. On API 34
     * a release build (codename REL) returns false, while a preview passes when its uppercased
     * codename sorts at or after VANILLAICECREAM. For example, VanillaIceCream passes but
     * UpsideDownCake does not, since U sorts before V.
     */
    private fun compareUpTo(api: Int): Boolean {
        if (Build.VERSION.SDK_INT >= api) return true
        // preview builds of the next release still report API 34
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        return if (Build.VERSION.CODENAME == "REL") {
            false
        } else {
            Build.VERSION.CODENAME.uppercase(Locale.ROOT) >= "VanillaIceCream"
                .uppercase(Locale.ROOT)
        }
    }
}
