/*
 * Keeps a native handle usable only while it is live, and releases it only after in-flight uses
 * have finished. Callers store a handle with setHandle and run native calls through withHandle
 * under the shared read lock. To release it, they take it out with detach and pass the returned
 * value to destroy, which waits for the exclusive write lock. The slot is one AtomicReference to
 * an Attempt that pairs a handle with a generation. Every change draws a new number from one
 * counter, so a generation read earlier names exactly one holder.
 */
package vn.lanriza.softether.util

import vpn.control.Attempt
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * Holds a native handle in a generation-stamped slot and makes sure it is released only
 * after every access to it has finished.
 *
 * Every access runs under the read lock together with a recheck of the handle, so a
 * cleared handle never reaches the native side. Detach and destroy are two separate
 * steps: [detach] takes the handle out of the slot, [destroy] releases it under the
 * write lock.
 */
class NativeAttemptGuard {

    /**
     * setHandle and detach share this counter, so generations only grow and a cleared slot never
     * reuses a holder's number.
     */
    private val generationCounter = AtomicLong()
    private val state = AtomicReference(Attempt(0L, 0L))

    // Fair ordering between readers and the destroying writer.
    private val lock = ReentrantReadWriteLock(true)

    /**
     * Swap in a replacement handle under a fresh generation.
     */
    fun setHandle(value: Long) {
        val generation = generationCounter.incrementAndGet()
        state.set(Attempt(value, generation))
    }

    /** The active handle, or 0 once it has been detached. */
    val handle: Long get() = state.get().handle

    /** Identifies the current holder. */
    val generation: Long get() = state.get().generation

    /**
     * Atomically take the handle out of the slot. After this, a late caller gets
     * "no resource" back instead of the native object. With an [expectedGeneration],
     * the detach only succeeds against exactly that holder.
     * Returns 0 if there was nothing to detach.
     */
    fun detach(expectedGeneration: Long? = null): Long {
        while (true) {
            val current = state.get()
            if (expectedGeneration != null && current.generation != expectedGeneration) return 0L
            if (current.handle == 0L) return 0L
            // The cleared slot gets a generation of its own, so a caller still holding the old
            // generation no longer matches.
            val cleared = Attempt(0L, generationCounter.incrementAndGet())
            // If another thread changed the slot first, the loop rereads it and tries again.
            // compareAndSet compares by reference, so only the exact Attempt that was read gets
            // replaced.
            if (state.compareAndSet(current, cleared)) return current.handle
        }
    }

    /**
     * Run [block] with the live handle under the read lock. Returns [default] when there is
     * no handle or when [expectedGeneration] does not match the current holder.
     */
    fun <T> withHandle(
        default: T,
        expectedGeneration: Long? = null,
        block: (handle: Long) -> T,
    ): T {
        lock.readLock().withLock {
            val current = state.get()
            if (current.handle == 0L) return default
            if (expectedGeneration != null && current.generation != expectedGeneration) return default
            return block(current.handle)
        }
    }

    /**
     * Release a detached handle under the write lock, once all readers are done.
     * A zero handle is ignored.
     */
    fun destroy(handle: Long, release: (Long) -> Unit) {
        if (handle == 0L) return
        // ReentrantReadWriteLock does not upgrade, so the read holds of this thread are
        // given up while the write lock is held and taken back afterwards. A thread that
        // already holds the write lock gives up none.
        val readLock = lock.readLock()
        // A thread inside withHandle with one read hold drops it, takes the write lock, releases
        // the handle, and then takes the read hold back. Without this, the write lock would wait
        // forever on this thread's own read hold.
        val readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(readHolds) { readLock.unlock() }
        val writeLock = lock.writeLock()
        writeLock.withLock {
            try {
                release(handle)
            } finally {
                // Read holds are retaken in finally, so the caller's own unlock still matches even
                // when release throws.
                repeat(readHolds) { readLock.lock() }
            }
        }
    }
}
