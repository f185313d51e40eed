package app.tun

import vn.lanriza.softether.terminal.TunTerminal

/** Owns packet-read loop dispatch for tun terminal. */
internal class TunReadLoop(private val terminal: TunTerminal) {
    /**
     * Suspends for as long as terminal.readLoop runs.
     */
    suspend fun run() = terminal.readLoop()
}
