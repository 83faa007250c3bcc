package transport

/** The event upload backend: the encoder of its request bodies and the read timeout of its connections. */
class TransportBackend(@JvmField val dataEncoder: DataEncoder, @JvmField val readTimeout: Int) {

    /** The request body encoder; [target] holds its jsonencoding.EncoderConfig. */
    class DataEncoder(@JvmField val target: Any?)
}
