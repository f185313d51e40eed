package app.monitor

import vn.lanriza.softether.controller.ConnectionController

/**
 * セッション喪失時の処理
 *
 * @param controller ConnectionController インスタンス
 */
suspend fun connectionCheckJob(controller: ConnectionController, intervalMs: Long) {
    // Passes true with intervalMs to the controller's session-lost handler.
    controller.handleSessionLost(true, intervalMs)
}
