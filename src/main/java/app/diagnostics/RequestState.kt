package app.diagnostics

/**
 * One request being served and its retry flags. [url] and [port] start at the primary host; the
 * fallback retry rewrites them.
 */
class RequestState(val request: EngineRequest, val systemStart: Boolean) {
    var url: String = request.primaryHost
    var port: Int = request.primaryPort
    /** Set by the first "connected"; no fallback retry after it. */
    var connected = false
    /** The fallback retry is in flight: the old tunnel's end is not reported. */
    var retryInFlight = false
    /**
     * The fallback retry was used, or is not allowed: requests that name their servers (endpoints,
     * CDN or an auto plan) have no second host to try.
     */
    var retryUsed = request.endpoints.isNotEmpty() || request.cdnTransport || request.autoPlan != null
    /** Set by a manual disconnect: from then on only end states surface, as disconnected. */
    var userStopped = false
}
