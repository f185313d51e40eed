package app.monitor

import vn.lanriza.softether.controller.ConnectionController

suspend fun backoffDelayJob(controller: ConnectionController, delayMs: Long) {
    // Forwards delayMs unchanged; the controller decides how the delay applies.
    controller.reconnect(delayMs)
}
