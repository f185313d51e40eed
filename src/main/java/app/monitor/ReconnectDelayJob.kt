package app.monitor

import vn.lanriza.softether.controller.ConnectionController

suspend fun reconnectDelayJob(controller: ConnectionController, generation: Long) {
    // Forwards the session generation unchanged; it is not a delay.
    controller.reconnect(generation)
}
