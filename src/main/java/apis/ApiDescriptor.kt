package apis

/** Names one API a client connects to. */
interface ApiDescriptor
