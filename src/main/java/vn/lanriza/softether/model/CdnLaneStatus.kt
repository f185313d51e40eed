package vn.lanriza.softether.model

/** A CDN lane's host, its edge and the port it is reached on. */
data class CdnLaneStatus(val host: String, val edge: String, val port: Int)
