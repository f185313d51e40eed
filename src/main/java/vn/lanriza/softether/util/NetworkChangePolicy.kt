/*
 * Tracks the default network across callbacks and turns real switches into reconnect decisions.
 * onAvailable and onLost update currentNetwork and the set of VPN networks, then return a Step. A
 * Debounce step asks the caller to wait DEBOUNCE_MS and then call fire with a Gate.
 * lastNotifiedNetwork records the network the last decision covered, and fire compares the current
 * network against it. The fields are plain vars and a HashSet with no synchronization, so the
 * caller has to serialize calls.
 */
package vn.lanriza.softether.util

/**
 * Decides whether a change of the default network should reconnect the tunnel.
 * Network callbacks feed [onAvailable] and [onLost]; a real switch asks for a debounce,
 * after which [fire] makes the decision.
 */
class NetworkChangePolicy {

    /** The service state the decision reads. */
    data class Gate(
        val connected: Boolean,
        val userDisconnect: Boolean,
        val reconnecting: Boolean,
    )

    sealed class Decision {
        data class Reconnect(val reason: String) : Decision()
        data class Ignore(val reason: String) : Decision()
    }

    sealed class Step {
        /** Arm the debounce for a real network switch. */
        object Debounce : Step()

        /** A callback that needs no action; [routine] marks the echoes not worth reporting. */
        data class Ignore(val reason: String) : Step() {
            /**
             * Only SAME and UNCHANGED count as routine; FIRST, IS_VPN and the lost-network reasons
             * do not.
             */
            val routine: Boolean get() = reason == SAME || reason == UNCHANGED
        }
    }

    private var currentNetwork: Long? = null
    private var lastNotifiedNetwork: Long? = null
    /**
     * VPN networks are kept apart, so their callbacks never touch currentNetwork.
     */
    private val vpnNetworks = HashSet<Long>()

    fun isVpn(network: Long): Boolean = vpnNetworks.contains(network)

    fun isCurrent(network: Long): Boolean = currentNetwork == network

    /**
     * A network was lost. A VPN network is forgotten; losing the current default
     * clears it. Never asks for a reconnect.
     */
    fun onLost(network: Long): Step {
        if (vpnNetworks.remove(network)) return Step.Ignore(IS_VPN)
        if (currentNetwork == network) currentNetwork = null
        return Step.Ignore("no default network, waiting for one")
    }

    /**
     * @return [Step.Debounce] when a network switch should be waited out, [Step.Ignore]
     *   otherwise.
     */
    fun onAvailable(network: Long, isVpn: Boolean = false): Step {
        if (isVpn) {
            vpnNetworks.add(network)
            return Step.Ignore(IS_VPN)
        }
        // A network reported earlier as a VPN and now as a non-VPN stops counting as one.
        vpnNetworks.remove(network)
        val notified = lastNotifiedNetwork
        val previous = currentNetwork
        currentNetwork = network
        // The first non-VPN network is recorded as already notified, so startup never triggers a
        // debounce.
        if (notified == null) {
            lastNotifiedNetwork = network
            return Step.Ignore(FIRST)
        }
        // Back on the network the last decision was made for.
        if (network == notified) return Step.Ignore(SAME)
        // A new default network: wait it out before deciding.
        if (previous == null || previous != network) return Step.Debounce
        return Step.Ignore(UNCHANGED)
    }

    /** Decides whether the current default network calls for a reconnect. */
    fun fire(gate: Gate): Decision {
        val network = currentNetwork ?: return Decision.Ignore(NO_DEFAULT)
        // This covers a switch that returned to the notified network during the debounce, such as
        // A to B and back to A.
        if (lastNotifiedNetwork == network) return Decision.Ignore(BACK)
        // A user disconnect leaves lastNotifiedNetwork unchanged, so a later fire can still act on
        // the same switch.
        if (gate.userDisconnect) return Decision.Ignore(DISCONNECTED)
        // From here on the network counts as handled, whatever the decision.
        if (!gate.connected) {
            lastNotifiedNetwork = network
            return Decision.Ignore(NOT_CONNECTED)
        }
        if (gate.reconnecting) {
            lastNotifiedNetwork = network
            return Decision.Ignore(BUSY)
        }
        lastNotifiedNetwork = network
        return Decision.Reconnect(SWITCH)
    }

    companion object {
        /** Quiet time, in milliseconds, before a network switch is acted upon. */
        const val DEBOUNCE_MS = 1000L

        private const val SWITCH = "default network changed"
        private const val BUSY = "reconnect already in progress"
        private const val SAME = "same network"
        private const val IS_VPN = "VPN network"
        private const val UNCHANGED = "unchanged"
        private const val BACK = "back on the same network"
        private const val FIRST = "first network callback"
        private const val NO_DEFAULT = "no default network"
        private const val DISCONNECTED = "user disconnect"
        private const val NOT_CONNECTED = "not connected, the next attempt uses the new network"
    }
}
