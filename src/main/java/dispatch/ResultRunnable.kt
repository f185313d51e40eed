/*
 * Answers a method-channel result with a value on the thread it is posted to; TaskRunnable mode 0
 * posts one (kind 6) with the diagnostics list to VpnPlugin's main-thread handler.
 */
package dispatch

import io.flutter.plugin.common.MethodChannel

class ResultRunnable(val value: Any?, val kind: Int, val result: MethodChannel.Result) : Runnable {
    override fun run() {
        result.success(value)
    }
}
