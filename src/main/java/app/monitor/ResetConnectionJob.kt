package app.monitor

import vn.lanriza.softether.controller.ConnectionController

suspend fun resetConnectionJob(controller: ConnectionController) {
    // Always passes zero as the delay, unlike the jobs that forward delayMs.
    controller.reconnect(0L)
}
