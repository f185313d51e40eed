/*
 * Restores a kill-switch block that was held across a restart by establishing the VPN interface
 * again for the captured config and session, run as a coroutine step. invoke builds a fresh
 * instance through create with the same captured service, config, session id, held marker and
 * label, then runs invokeSuspend on it. If another session became active meanwhile, nothing
 * changes. If the interface can't be established, the service records an error, clears the kill
 * switch and shuts down. Otherwise the descriptor moves from the interface tracker to the held
 * block.
 */
package vn.lanriza.softether;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import android.os.ParcelFileDescriptor;

import kotlin.ResultKt;

import java.util.HashMap;
import java.util.Map;

import vn.lanriza.softether.log.RtLog;
import vn.lanriza.softether.model.ConnectionConfig;
import vn.lanriza.softether.util.HeldBlock;
import vn.lanriza.softether.util.KillSwitchHeldMarker;

public final class KillSwitchRestore extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SoftEtherVpnService service;
    public final ConnectionConfig config;
    public final int sessionId;
    public final KillSwitchHeldMarker.Held held;
    public final String label;

    public KillSwitchRestore(
            SoftEtherVpnService service,
            ConnectionConfig config,
            int sessionId,
            KillSwitchHeldMarker.Held held,
            String label,
            Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.config = config;
        this.sessionId = sessionId;
        this.held = held;
        this.label = label;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call runs on a new instance built from the captured fields, so invokeSuspend always
        // starts with the same inputs.
        return ((KillSwitchRestore) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new KillSwitchRestore(this.service, this.config, this.sessionId, this.held, this.label, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ParcelFileDescriptor descriptor;
        SoftEtherVpnService softEtherVpnService = this.service;
        // A failed resume result is rethrown here, before any interface is established.
        ResultKt.throwOnFailure(result);
        try {
            descriptor = softEtherVpnService.establishVpnInterface(this.config, this.sessionId);
        } catch (Exception e) {
            // A thrown exception becomes a null descriptor, so it takes the same failure path as
            // an establish call that returns null.
            RtLog.INSTANCE.e("SoftEtherVpnService", "Kill switch: could not bring the held block back (" + e.getClass().getSimpleName() + ")");
            descriptor = null;
        }
        // This check comes after the establish call: if the restore began for session 3 but
        // session 4 is active by now, the method returns without changing any service state.
        int activeSessionId = softEtherVpnService.generation;
        // A newer session has taken over; this restore is stale.
        if (activeSessionId != this.sessionId) {
            return Unit.INSTANCE;
        }
        if (descriptor == null) {
            SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
            companion.setLastErrorMessage("The kill switch block could not be restored after a restart: the internet is not blocked");
            // Only the message is set on failure; the code is cleared so an older code is not
            // shown with it.
            companion.setLastErrorCode(null);
            softEtherVpnService.killSwitchEngaged = false;
            softEtherVpnService.shutdown(true);
            KillSwitchHeldMarker.Held held = this.held;
            if (held != null) {
                // Keep the marker so a later start can try again.
                try {
                    // A failed write is ignored, because the service has already shut down.
                    companion.heldMarker(softEtherVpnService).write(held);
                } catch (Exception ignored) {
                }
            }
            return Unit.INSTANCE;
        }
        // The held block takes ownership of the descriptor from here on.
        softEtherVpnService.establishGuard.disown(descriptor);
        // The flag is set before hold and onBlockHeld run.
        softEtherVpnService.blockHeld = true;
        SoftEtherVpnService.Companion companion = SoftEtherVpnService.Companion;
        companion.setLastErrorMessage("Internet blocked by the kill switch (held across a restart)");
        companion.setLastErrorCode(null);
        HeldBlock heldBlock = softEtherVpnService.heldBlock();
        Map details = softEtherVpnService.blockDetails;
        // The details are copied into a new map, so later changes to blockDetails do not reach the
        // held block.
        heldBlock.hold(descriptor, this.label, new HashMap(details));
        softEtherVpnService.onBlockHeld(this.label);
        return Unit.INSTANCE;
    }
}
