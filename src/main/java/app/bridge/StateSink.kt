package app.bridge

/** Receives every status map the tunnel controller publishes. */
fun interface StateSink {
    fun accept(status: Map<String, Any?>)
}
