/*
 * Turns an integer kind into a value produced anew on each call, so an instance works as a
 * zero-argument function. Kinds read clocks, build objects or return constants, and any kind
 * outside 0 to 17 yields a new Counter(1).
 */
package app.diagnostics

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.Os
/* Counter, ValueHolder and VpnController (kinds 1, 16, 17 and the default) are leftovers of other
   merged lambdas, absent from this app; only kinds 2, 3, 4, 7 and 8 are used.
import counter.Counter
import holder.ValueHolder
*/
import java.util.concurrent.Executors
import kotlin.random.Random
import vn.lanriza.softether.SoftEtherVpnService
import vn.lanriza.softether.util.VirtualMac

/**
 * Supplies one of several values, selected by [kind].
 */
class ValueSupplier(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> Handler(Looper.getMainLooper())
        /*
        1 -> VpnController.instance
        */
        2 -> SystemClock.elapsedRealtime()
        3 -> System.currentTimeMillis()
        4 -> SoftEtherVpnService.planCpu?.invoke()
        // Milliseconds from the monotonic clock, so they do not follow wall-clock changes.
        5 -> System.nanoTime() / 1_000_000L
        6 -> System.nanoTime() / 1_000_000L
        7 -> Os.pipe()
        8 -> Executors.newSingleThreadScheduledExecutor(NamedDaemonThreadFactory(4))
        9 -> Random.nextDouble()
        10 -> System.currentTimeMillis()
        11 -> Unit
        // Kind 12 blocks the calling thread for 10 ms before returning Unit.
        12 -> Unit.also { Thread.sleep(10L) }
        13 -> System.nanoTime() / 1_000_000L
        14 -> false
        15 -> VirtualMac.random()
        /*
        16 -> ValueHolder()
        17 -> ValueHolder()
        else -> Counter(1)
        */
        else -> null
    }
}
