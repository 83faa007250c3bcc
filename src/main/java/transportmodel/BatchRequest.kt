package transportmodel

/** The body of one upload: the log requests sent together. */
class BatchRequest(val logRequests: List<Any?>)
