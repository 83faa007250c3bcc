package callbacks

import concurrent.Pending

/** Holds the future that a scheduled task completes. */
class Holder(@Volatile var future: Pending? = null)
