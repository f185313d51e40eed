package app.monitor

import vn.lanriza.softether.controller.ConnectionController

/**
 * セッション喪失時の処理
 *
 * @param controller ConnectionController インスタンス
 */
suspend fun connectionCheckJob(controller: ConnectionController, sessionId: Long) {
    // Passes true with sessionId to the controller's session-lost handler.
    controller.handleSessionLost(true, sessionId)
}
