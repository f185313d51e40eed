package vn.lanriza.softether.util

import vn.lanriza.softether.log.RtLog
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Resolves a profile's manual IPv4 exclusion hosts (hostname or literal) to dotted-quad IPv4 strings.
 */
object HostResolver {
    /**
     * IPv6 resolutions are discarded.
     *
     * @param timeoutMillis Total deadline across all hosts; hosts unanswered at the deadline
     *  are left out of the result.
     * @param lookup Resolves one host; defaults to [lookupIpv4].
     */
    fun resolveIpv4(
        hosts: List<String>,
        timeoutMillis: Long,
        lookup: (String) -> List<String> = ::lookupIpv4,
    ): Map<String, List<String>> {
        val results = ConcurrentHashMap<String, List<String>>()
        val pending = hosts.filter(String::isNotEmpty).distinct().filter { host ->
            if (isIpv4Literal(host)) {
                results[host] = listOf(host)
                false
            } else {
                true
            }
        }
        if (pending.isEmpty()) return results

        // One daemon thread per host: a lookup still blocked in `InetAddress.getAllByName` at the
        // deadline is abandoned rather than interrupted. A single CountDownLatch(pending.size)
        // waits until all are answered or the total deadline passes, whichever comes first.
        val latch = CountDownLatch(pending.size)
        pending.forEach { host ->
            Thread({
                try {
                    results[host] = lookup(host)
                } catch (e: Exception) {
                    RtLog.w(TAG, "Resolving $host: ${e.message}")
                    results[host] = emptyList()
                } finally {
                    latch.countDown()
                }
            }, "resolve-$host").apply { isDaemon = true }.start()
        }
        val answered = latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        if (!answered) RtLog.w(
            TAG,
            "Resolving ${pending.size} hosts: deadline reached, ${results.size} answered"
        )
        return HashMap(results) // plain HashMap: a slow resolver must not mutate the returned map later
    }

    private fun lookupIpv4(host: String): List<String> =
        InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }

    fun isIpv4Literal(host: String): Boolean {
        val parts = host.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) && part.toInt() <= 255
        }
    }

    private const val TAG = "HostResolver"
}
