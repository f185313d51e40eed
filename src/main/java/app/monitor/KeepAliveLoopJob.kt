package app.monitor

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import vn.lanriza.softether.client.protocol.KeepAliveManager
import vn.lanriza.softether.controller.ConnectionController

private const val TAG = "ConnectionController"

/**
 * キープアライブメインループ
 *
 * @param controller ConnectionController インスタンス
 * @param nativeKeepAliveDisabled ネイティブキープアライブが無効化されたかどうか
 * @param sessionId セッション ID
 * @param keepAliveManager キープアライブマネージャー
 */
suspend fun keepAliveLoopJob(
    controller: ConnectionController,
    nativeKeepAliveDisabled: Ref.BooleanRef,
    sessionId: Long,
    keepAliveManager: KeepAliveManager,
) {
    try {
        // If already disconnected or stopping, stop the manager and return before the first delay.
        if (!controller.isConnected || controller.stopRequested.get()) {
            keepAliveManager.stop()
            return
        }

        delay(1000L) // Delay between checks

        while (true) { // Inner while loop for keep-alive
            try {
                // Native keep-alive, unless it was found unavailable
                if (!nativeKeepAliveDisabled.element) {
                    try {
                        controller.nativeHandle.withHandle(-1, sessionId) { handle ->
                            controller.nativeSendKeepaliveAll(handle)
                        }
                    } catch (e: UnsatisfiedLinkError) {
                        // Disable for this session; logical keepalive still runs below
                        nativeKeepAliveDisabled.element = true
                        Log.w(
                            TAG,
                            "nativeSendKeepaliveAll unavailable, native keep-alive disabled for this session",
                            e,
                        )
                    }
                }

                // Java-side logical keepalive
                if (keepAliveManager.shouldSendKeepAlive()) {
                    keepAliveManager.recordSent()
                }

                if (keepAliveManager.isConnectionDead()) {
                    Log.e(TAG, "Session lost: liveness timeout, no peer data for ${keepAliveManager.stats.timeSinceLastReceive()} ms (limit 30000 ms)")

                    // Session-lost handling runs in the controller scope, not this coroutine, so
                    // it continues after this loop exits.
                    controller.scope.launch {
                        connectionCheckJob(controller, sessionId)
                    }
                    // Leave after the first report so the session loss is handled only once.
                    break
                }
            } catch (e: CancellationException) {
                break // Exit loop if coroutine is cancelled
            }

            // Recheck the state after each pass, so a disconnect or stop request ends the loop
            // within about one second.
            if (controller.isConnected && !controller.stopRequested.get())
                delay(1000L)
            else
                break
        }
    } catch (e: CancellationException) {
        // Coroutine cancelled while waiting
    }
    // Runs after a break or cancellation; any other exception propagates and skips it.
    keepAliveManager.stop()
}
