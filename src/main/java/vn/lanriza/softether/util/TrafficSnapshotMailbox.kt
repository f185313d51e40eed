/*
 * Hands traffic snapshots from a native producer thread to a coroutine consumer without losing
 * byte counts. post folds each snapshot into one atomic pending slot and pings a conflated
 * channel. The loop launched at construction empties the slot once per wake. Several posts before
 * a wake collapse into one merged callback.
 */
package vn.lanriza.softether.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import vn.lanriza.softether.SoftEtherTrafficSnapshot

/**
 * Merging transport for native traffic snapshots. This mailbox never drops data:
 * a producer writes the latest snapshot into an atomic slot (merging it with any
 * unconsumed snapshot: aggregated interval + bytes) and signals a CONFLATED
 * channel; a consumer launched in the given scope takes the slot and invokes the
 * callback. The producer thread never blocks.
 */
internal class TrafficSnapshotMailbox(
	scope: CoroutineScope,
	private val consume: (SoftEtherTrafficSnapshot) -> Unit,
) {

	private val pending = AtomicReference<SoftEtherTrafficSnapshot?>(null)
	/**
	 * CONFLATED keeps at most one pending wake however many trySend calls arrive, and trySend
	 * never suspends.
	 */
	private val signal: Channel<Unit> = Channel(Channel.CONFLATED)

	init {
		scope.launch {
			for (ignored in signal) {
				// getAndSet(null) claims everything merged so far in one step; a post landing just
				// after refills an empty slot and sends a new wake.
				pending.getAndSet(null)?.let(consume)
			}
		}
	}

	/** Closes the wake channel (awaiting receive fails) without taking pending. */
	fun close() = signal.close()

	fun isClosed(): Boolean = signal.isClosedForSend

	/** Non-blocking, lossless-for-data post from the producer thread. */
	fun post(snapshot: SoftEtherTrafficSnapshot) {
		// updateAndGet may run the lambda more than once under contention, so merge must stay free
		// of side effects.
		pending.updateAndGet { old -> if (old == null) snapshot else merge(old, snapshot) }
		// Signalling after the slot update means the next wake sees this snapshot; once the
		// channel is closed, trySend fails and the data stays in pending.
		signal.trySend(Unit)
	}

	/**
	 * merge keeps every other field from latest; e.g. old 100 bytes in over 2000 ms plus latest 50
	 * bytes in over 1000 ms gives 150 bytes in over 3000 ms.
	 */
	companion object {
		/** Folds an unconsumed snapshot into the latest one, summing byte diffs and intervals. */
		fun merge(old: SoftEtherTrafficSnapshot, latest: SoftEtherTrafficSnapshot): SoftEtherTrafficSnapshot =
			latest.copy(
				diffInBytes = old.diffInBytes + latest.diffInBytes,
				diffOutBytes = old.diffOutBytes + latest.diffOutBytes,
				intervalMs = old.intervalMs + latest.intervalMs,
			)
	}
}
