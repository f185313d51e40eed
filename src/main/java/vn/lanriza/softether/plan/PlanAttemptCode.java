/*
 * Reduces an attempt's outcome flags and error code to one result code, applying a fixed order of
 * precedence.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.internal.Intrinsics;

import vn.lanriza.softether.model.SoftEtherError;

public final class PlanAttemptCode {
    public static final PlanAttemptCode INSTANCE = new PlanAttemptCode();

    public final String of(boolean remoteDisconnect, int errorCode, String routingCode, boolean authenticatedHere, boolean transportOpened, boolean transportClosed, boolean modelStage) {
        Intrinsics.checkNotNullParameter(routingCode, "mapped");
        // A remote disconnect wins first, then terminal rejections keep the routing code, then
        // server_busy, then internal if auth or transport opened here, then server_unreachable on
        // closed transport or a terminal routing code.
        String code = remoteDisconnect ? "remote_disconnect" : SoftEtherError.INSTANCE.isTerminalRejection(errorCode) ? routingCode : SoftEtherError.INSTANCE.isServerBusy(errorCode) ? "server_busy" : (authenticatedHere || transportOpened) ? "internal" : (transportClosed || PlanWalk.INSTANCE.isTerminal(routingCode)) ? "server_unreachable" : routingCode;
        // In a model stage, server_unreachable becomes internal.
        return (modelStage && code.equals("server_unreachable")) ? "internal" : code;
    }
}
