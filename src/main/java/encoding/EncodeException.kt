package encoding

/** A value that the JSON encoder cannot write. */
class EncodeException(message: String) : RuntimeException(message)
