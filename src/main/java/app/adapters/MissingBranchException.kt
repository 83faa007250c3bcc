package app.adapters

/** Thrown when a `when` meets a value none of its branches covers. */
class MissingBranchException : RuntimeException()
