/*
 * Runs a delayed connection-state update for the service and applies it only if the update still
 * belongs to the connection that scheduled it. The check and the apply both happen under the
 * service's stateLock, so no other state change can slip between them. A task from an older
 * generation, or one that runs after stopping began, only clears the pending slot.
 */
package app.walk;

import android.os.SystemClock;

import vn.lanriza.softether.SoftEtherVpnService;
import vn.lanriza.softether.util.StateDelivery;

public final class StateClaimTask implements Runnable {
    public final SoftEtherVpnService service;
    public final int generation;
    public final StateDelivery delivery;
    public final StateDelivery.Decision.Later later;
    public final String state;
    public final boolean flag;
    public final String message;

    public StateClaimTask(SoftEtherVpnService softEtherVpnService, int generation, StateDelivery stateDelivery, StateDelivery.Decision.Later later, String state, boolean flag, String message) {
        this.service = softEtherVpnService;
        this.generation = generation;
        this.delivery = stateDelivery;
        this.later = later;
        this.state = state;
        this.flag = flag;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SoftEtherVpnService softEtherVpnService = this.service;
        // The elapsedRealtime value passed to claim() keeps counting through deep sleep and is not
        // moved by wall-clock changes.
        synchronized (softEtherVpnService.stateLock) {
            // The slot is cleared first and in every case, so a task that loses the claim still
            // leaves no stale pending reference.
            softEtherVpnService.pendingStateTask = null;
            // Only the current, still running connection may claim the delayed state
            if (softEtherVpnService.generation == this.generation && !softEtherVpnService.stopping
                    && this.delivery.claim(this.later.getSeq(), SystemClock.elapsedRealtime())) {
                // Applying and publishing happen only after a successful claim, and the publish
                // gets an empty second argument.
                softEtherVpnService.applyState(this.state, this.flag);
                SoftEtherVpnService.publishState(this.message, "");
            }
        }
    }
}
