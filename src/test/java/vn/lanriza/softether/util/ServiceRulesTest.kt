// The rules the service's own starts and protections rest on: the held marker, when it may be
// cleared, the network steps and the system start's retries.
package vn.lanriza.softether.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.lanriza.softether.util.NetworkChangePolicy.Decision
import vn.lanriza.softether.util.NetworkChangePolicy.Gate
import vn.lanriza.softether.util.NetworkChangePolicy.Step

class ServiceRulesTest {

    private class MapStore(var value: String? = null, val fail: Boolean = false) : KillSwitchHeldMarker.Store {
        override fun read(): String? = if (fail) throw IllegalStateException("broken") else value
        override fun write(value: String) { this.value = value }
        override fun clear() { value = null }
    }

    @Test
    fun heldMarkerDecodesStrictlyAndReadsFailuresAsNone() {
        val held = KillSwitchHeldMarker.Held("", emptyMap())
        val store = MapStore()
        val marker = KillSwitchHeldMarker(store)
        assertNull(marker.read())
        marker.write(held)
        assertEquals(held, marker.read())
        assertEquals(held, KillSwitchHeldMarker.decode(KillSwitchHeldMarker.encode(held)))
        // Three segments exactly, and every host entry one host=ips pair.
        for (bad in listOf("", "|", "|||", "||=1.2.3.4=5.6.7.8", "||x")) assertNull(bad, KillSwitchHeldMarker.decode(bad))
        store.value = "corrupt"
        assertNull(marker.read())
        assertNull(KillSwitchHeldMarker(MapStore(fail = true)).read())
        marker.clear()
        assertNull(store.value)
    }

    @Test
    fun markerIsKeptWhileHeldAndForKillSwitchSystemStarts() {
        assertTrue(KillSwitchHold.clearsMarkerOnSettingOff(held = false))
        assertFalse(KillSwitchHold.clearsMarkerOnSettingOff(held = true))
        // A disconnect is explicit; a connect passes its kill switch as the keep flag.
        assertTrue(KillSwitchHold.clearsMarkerOnRequest(explicit = true, systemStart = true))
        assertTrue(KillSwitchHold.clearsMarkerOnRequest(explicit = false, systemStart = false))
        assertFalse(KillSwitchHold.clearsMarkerOnRequest(explicit = false, systemStart = true))
    }

    private val up = Gate(connected = true, userDisconnect = false, reconnecting = false)

    @Test
    fun networkStepsDebounceRealSwitchesOnly() {
        val p = NetworkChangePolicy()
        assertFalse((p.onAvailable(1) as Step.Ignore).routine) // the first network
        assertTrue((p.onAvailable(1) as Step.Ignore).routine) // the same again
        assertTrue(p.onAvailable(9, isVpn = true) is Step.Ignore)
        assertTrue(p.isVpn(9) && p.isCurrent(1))
        assertTrue(p.onLost(9) is Step.Ignore)
        assertFalse(p.isVpn(9))
        // Lost, then a new network: one debounce, then a reconnect once.
        assertTrue(p.onLost(1) is Step.Ignore)
        assertTrue(p.fire(up) is Decision.Ignore) // no default network
        assertEquals(Step.Debounce, p.onAvailable(2))
        assertTrue(p.fire(up) is Decision.Reconnect)
        assertTrue(p.fire(up) is Decision.Ignore) // already handled
        // A switch and back within the debounce does nothing.
        assertEquals(Step.Debounce, p.onAvailable(3))
        assertTrue(p.onAvailable(2) is Step.Ignore)
        assertTrue(p.fire(up) is Decision.Ignore)
    }

    @Test
    fun networkDecisionFollowsTheServiceState() {
        val p = NetworkChangePolicy()
        p.onAvailable(1)
        assertEquals(Step.Debounce, p.onAvailable(2))
        // A user disconnect leaves the switch pending; a later connected fire acts on it.
        assertTrue(p.fire(up.copy(userDisconnect = true)) is Decision.Ignore)
        assertTrue(p.fire(up) is Decision.Reconnect)
        // Not connected, or a reconnect already running: ignored and counted as handled.
        for (gate in listOf(up.copy(connected = false), up.copy(reconnecting = true))) {
            val q = NetworkChangePolicy()
            q.onAvailable(1)
            q.onAvailable(2)
            assertTrue(q.fire(gate) is Decision.Ignore)
            assertTrue(q.fire(up) is Decision.Ignore)
        }
    }

    @Test
    fun systemStartRetriesWaitBeforeEachAttemptUntilDone() = runBlocking {
        val slept = mutableListOf<Long>()
        var resets = 0
        var waits = 100L
        val retry = SystemStartRetry({ waits++ }, { resets++ }) { slept += it }
        val attempts = mutableListOf<Int>()
        val end = retry.run(0, { n -> attempts += n; n }, { it == 3 }, { it < 3 })
        assertEquals(3, end)
        assertEquals(listOf(1, 2, 3), attempts)
        assertEquals(listOf(100L, 101L, 102L), slept)
        assertEquals(1, resets)
        // Done at once: no wait, no attempt; a rejected final value resets nothing.
        assertEquals(7, retry.run(7, { error("no attempt") }, { false }, { false }))
        assertEquals(3, slept.size)
        assertEquals(1, resets)
    }
}
