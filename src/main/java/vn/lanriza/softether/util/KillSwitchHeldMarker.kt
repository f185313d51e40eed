package vn.lanriza.softether.util

/**
 * The Android Always-on kill-switch-held marker. Format
 * `<header>|<errCode>|<host1>=<ip,ip>;<host2>=<ip>`. Parsing is strict: ip4-dot-notation octets,
 * hostname=ip pairs; anything off fails to a null decode.
 */
class KillSwitchHeldMarker(private val store: Store) {

    data class Held(val errorCode: String, val hosts: Map<String, List<String>>)

    /** The decoded marker, or null when absent or corrupt. */
    fun read(): Held? =
        try {
            store.read()?.let { decode(it) }
        } catch (_: RuntimeException) {
            null // a read failure means "no marker", never a crash
        }

    /** Persists [held]. */
    fun write(held: Held) = store.write(encode(held))

    /** Removes the marker. */
    fun clear() = store.clear()

    /** Persistence seam. */
    interface Store {
        fun read(): String?
        fun write(value: String)
        fun clear()
    }

    companion object {
        private val errorCodePattern = Regex("")
        private val hostPattern = Regex("")

        fun encode(held: Held): String {
            require(errorCodePattern.matches(held.errorCode)) { "bad error code" }
            val entries = held.hosts.entries
                .filter { (host, ips) ->
                    hostPattern.matches(host) && ips.any(HostResolver::isIpv4Literal)
                }
                .joinToString(";") { (host, ips) -> "$host=${ips.joinToString(",")}" }
            return listOf("", held.errorCode, entries).joinToString("|")
        }

        fun decode(text: String): Held? {
            val segments = text.split('|')
            if (segments.size != 3 || segments[0] != "" ||
                !errorCodePattern.matches(segments[1])
            ) return null
            val hosts = LinkedHashMap<String, List<String>>()
            if (segments[2].isNotEmpty()) {
                for (entry in segments[2].split(';')) {
                    val pair = entry.split('=')
                    if (pair.size != 2 || !hostPattern.matches(pair[0])) return null
                    // Addresses that are not IPv4 literals are dropped, not kept.
                    val ips = pair[1].split(',').filter(HostResolver::isIpv4Literal)
                    if (ips.isNotEmpty()) hosts[pair[0]] = ips
                }
            }
            return Held(segments[1], hosts)
        }
    }
}
