package app.diagnostics

import vn.lanriza.softether.model.CdnEndpoint
import vn.lanriza.softether.model.CdnRoute

/**
 * Key-value views of the CDN endpoints and route a request carries, in the layout [ConfigParser]
 * reads back. The other CDN helpers live in [EngineHelpers].
 */
object CdnUtils {
    /** token is the only optional key of an endpoint. */
    fun endpointToMap(e: CdnEndpoint): Map<String, Any?> = buildMap {
        put("serverId", e.serverId)
        put("tlsName", e.tlsName)
        put("hosts", e.hosts)
        put("ports", e.ports)
        put("path", e.path)
        e.token?.let { put("token", it) }
    }

    /** edge is the only route key left out when null. */
    fun routeToMap(r: CdnRoute): Map<String, Any?> = buildMap {
        put("host", r.host)
        r.edge?.let { put("edge", it) }
        put("port", r.port)
        put("serverId", r.serverId)
    }
}
