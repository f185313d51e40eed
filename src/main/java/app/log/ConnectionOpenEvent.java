/*
 * Holds an immutable record of one connection opening: its time in milliseconds, and the lane,
 * transport, server and peer strings. It has value equality and a readable text form.
 */
package app.log;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionOpenEvent {
    public final long atMs;
    public final String lane;
    public final String transport;
    public final String server;
    public final String peer;

    public ConnectionOpenEvent(long atMs, String lane, String transport, String server, String peer) {
        // All four strings are checked for null before any field is set, so a null argument throws
        // and no half-built event escapes.
        Intrinsics.checkNotNullParameter(lane, "lane");
        Intrinsics.checkNotNullParameter(transport, "transport");
        Intrinsics.checkNotNullParameter(server, "server");
        Intrinsics.checkNotNullParameter(peer, "peer");
        this.atMs = atMs;
        this.lane = lane;
        this.transport = transport;
        this.server = server;
        this.peer = peer;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionOpenEvent)) {
            return false;
        }
        ConnectionOpenEvent connectionOpenEvent = (ConnectionOpenEvent) obj;
        // The cheap long comparison runs first, and then the four strings are compared in
        // declaration order.
        if (this.atMs != connectionOpenEvent.atMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lane, connectionOpenEvent.lane) || !Intrinsics.areEqual(this.transport, connectionOpenEvent.transport) || !Intrinsics.areEqual(this.server, connectionOpenEvent.server) || !Intrinsics.areEqual(this.peer, connectionOpenEvent.peer)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from Long.hashCode(atMs) times 31. Multiplying by 31 at each step
        // then folds in lane, transport and server in turn, and peer's own hashCode
        // is added last. Because it uses the same fields that equals compares, equal events hash
        // alike.
        return this.peer.hashCode() + (this.server.hashCode() + (this.transport.hashCode() + (this.lane.hashCode() + Long.hashCode(this.atMs) * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        // The output reads as "Open(atMs=..., lane=..., ...)", with every field in declaration
        // order.
        return "Open(atMs=" + this.atMs + ", lane=" + this.lane + ", transport=" + this.transport + ", server=" + this.server + ", peer=" + this.peer + ")";
    }
}
