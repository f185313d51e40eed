/*
 * Runs on the engine log's writer thread (RtFileLog.onWriter, after the flush) and reads the tail
 * of the log: engine.log.1 then engine.log, cut to cap bytes at a line boundary, with whether
 * anything was cut. Kind 0 is the engine log, the only kind used.
 */
package app.diagnostics

import java.util.concurrent.Callable
import vn.lanriza.softether.log.RtFileLog

class LogTailTask(val log: RtFileLog, val cap: Int, val kind: Int) : Callable<Pair<ByteArray, Boolean>> {
    override fun call(): Pair<ByteArray, Boolean> {
        var bytes = ByteArray(0)
        for (file in listOf(log.previous, log.current)) {
            if (file.isFile) bytes += file.readBytes()
        }
        return Pair(RtFileLog.tailAtLine(bytes, cap), bytes.size > cap)
    }
}
