package app.monitor

import vn.lanriza.softether.controller.ConnectionController

suspend fun resetConnectionJob(controller: ConnectionController) {
    // Always passes zero, unlike the jobs that forward a session generation.
    controller.reconnect(0L)
}
