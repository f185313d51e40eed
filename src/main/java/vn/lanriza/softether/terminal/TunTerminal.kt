/*
 * Reads and writes IP packets on the TUN interface of one session. start launches the read loop
 * (vpn.tun.ReadLoopJob) on the terminal's own IO scope; it waits on the descriptor through TunPoll
 * when a wake pipe can be made, and falls back to blocking reads otherwise. stop wakes the poll and
 * cancels the loop; close also closes the streams (vpn.tun.TerminalTask kinds 1 and 2). Errors are
 * handed to onError only while the terminal is running, so a stop never reports one.
 */
package vn.lanriza.softether.terminal

import android.os.ParcelFileDescriptor
import app.diagnostics.ValueSupplier
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import vn.lanriza.softether.log.RtLog
import vn.lanriza.softether.util.TunWait
import vpn.tun.ReadLoopJob
import vpn.tun.TerminalTask

class TunTerminal(private val pfd: ParcelFileDescriptor) {

    /** Open while the read loop runs: entered by the loop, left by the loop's end or by stop. */
    class Gate {
        private val running = AtomicBoolean(false)
        fun enter() = running.set(true)
        fun leave() = running.set(false)
        fun isRunning(): Boolean = running.get()
    }

    @JvmField val input = FileInputStream(pfd.fileDescriptor)
    @JvmField val output = FileOutputStream(pfd.fileDescriptor)
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @JvmField val gate = Gate()
    @JvmField @Volatile var job: Job? = null
    @JvmField @Volatile var poll: TunPoll? = null

    private var onPacket: (ByteArray, Int, Int) -> Unit = { _, _, _ -> }
    private var onError: (Exception) -> Unit = {}
    private val writeLock = Any()

    fun start(onPacket: (ByteArray, Int, Int) -> Unit, onError: (Exception) -> Unit) {
        this.onPacket = onPacket
        this.onError = onError
        val p = try {
            TunPoll(pfd.fileDescriptor, { msg: Any? -> RtLog.w(TAG, msg.toString()) }, ValueSupplier(7))
        } catch (e: Throwable) {
            RtLog.w(TAG, "No TUN wait, reading blocking", e)
            null
        }
        // Without a wake pipe the reader blocks in read instead (no poll to wake).
        if (p != null && !p.hasWakePipe) p.close()
        poll = p?.takeIf { it.hasWakePipe }
        @Suppress("UNCHECKED_CAST")
        job = scope.launch(block = ReadLoopJob(this, poll, null) as suspend CoroutineScope.() -> Unit)
    }

    /** Runs on the read loop's thread until stopped or failed. */
    fun readLoop(poll: TunPoll?) {
        val buf = ByteArray(MAX_PACKET)
        try {
            while (gate.isRunning()) {
                if (poll != null) {
                    when (poll.await()) {
                        TunWait.READABLE -> Unit
                        TunWait.ERROR -> throw IOException("TUN descriptor failed")
                        else -> continue
                    }
                }
                val n = input.read(buf)
                if (n < 0) throw IOException("TUN closed")
                if (n > 0 && gate.isRunning()) onPacket(buf, 0, n)
            }
        } catch (e: Exception) {
            if (gate.isRunning()) onError(e)
        } finally {
            gate.leave()
        }
    }

    /** One packet to the apps: the count written, or -1 when the TUN refused it. */
    fun write(buf: ByteArray, off: Int, len: Int): Int = try {
        synchronized(writeLock) { output.write(buf, off, len) }
        len
    } catch (e: IOException) {
        -1
    }

    fun write(bytes: ByteArray): Int = write(bytes, 0, bytes.size)

    val isAlive: Boolean get() = TerminalTask(this, 0).invoke() as Boolean

    fun stop() {
        gate.leave()
        TerminalTask(this, 1).invoke()
    }

    fun close() {
        stop()
        TerminalTask(this, 2).invoke()
        poll?.close()
    }

    companion object {
        private const val TAG = "TunTerminal"
        private const val MAX_PACKET = 65535
    }
}
