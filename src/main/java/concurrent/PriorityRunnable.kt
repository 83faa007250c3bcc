package concurrent

import android.os.StrictMode

/** The thread priority and StrictMode policy under which a wrapped task runs. */
class PriorityRunnable(
    val threadPriority: Int,
    val threadPolicy: StrictMode.ThreadPolicy?,
)
