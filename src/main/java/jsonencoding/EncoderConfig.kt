package jsonencoding

import encoding.EncodeException

/**
 * How the JSON encoder writes objects: [objectEncoders] turn an instance of their class into its
 * named fields, [valueEncoders] into a single JSON value; any other class goes to
 * [fallbackEncoder], which by default refuses it. With [ignoreNulls], null fields are left out.
 */
class EncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?> = emptyMap(),
    @JvmField val fallbackEncoder: (Any) -> Map<String, Any?> = { throw EncodeException("Couldn't find encoder for type " + it.javaClass.name) },
    @JvmField val ignoreNulls: Boolean = false,
)
