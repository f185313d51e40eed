/*
 * Tracks the liveness of one session from the engine's peer-activity stamps: when the last data
 * came from the peer and when the last keep-alive went out. The session counts as dead once the
 * peer has been silent for deadAfterMs; a stopped manager never reports anything.
 */
package vn.lanriza.softether.client.protocol

/**
 * Keep-alive decisions and peer liveness for one session, on the wall clock the engine stamps
 * its activity with.
 */
class KeepAliveManager(
    private val intervalMs: Long = 10_000L,
    private val deadAfterMs: Long = 30_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** The times the decisions are made from. */
    inner class Stats {
        @Volatile var lastReceiveMs: Long = clock()
        @Volatile var lastSentMs: Long = clock()
        @Volatile var sentCount: Long = 0

        fun timeSinceLastReceive(): Long = clock() - lastReceiveMs
    }

    val stats = Stats()

    @Volatile private var running = true

    /** The engine's last peer activity (activity[0] of a receive batch); 0 means none yet. */
    fun recordNativeActivity(atMs: Long) {
        if (atMs > stats.lastReceiveMs) stats.lastReceiveMs = atMs
    }

    fun shouldSendKeepAlive(): Boolean = running && clock() - stats.lastSentMs >= intervalMs

    fun recordSent() {
        stats.lastSentMs = clock()
        stats.sentCount++
    }

    /** No peer data for [deadAfterMs] (30 s). */
    fun isConnectionDead(): Boolean = running && stats.timeSinceLastReceive() >= deadAfterMs

    fun stop() {
        running = false
    }
}
