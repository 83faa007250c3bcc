/*
 * Tries to load a class by name and returns false, after an INFO log, if it cannot be found.
 */
package probe

import io.sentry.ILogger
import io.sentry.SentryLevel

object ClassProbe {
    /** Whether [className] can be loaded; a missing class is logged. */
    @JvmStatic
    fun isClassAvailable(className: String, logger: ILogger): Boolean =
        try {
            // Loading also runs the class's static initializer; only ClassNotFoundException is
            // caught here.
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            logger.j(SentryLevel.INFO, "Class not available: %s", className)
            false
        }
}
