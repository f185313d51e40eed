/*
 * Holds five optional tuning values, where null means not set. EngineRequest.toOptions writes only
 * the non-null ones, and equality, hashing and printing cover all five.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/** Tham số tuning runtime. Null = không đặt (bỏ qua khi ghi options). */
public final class EngineTuning {
    public final Integer maxConnections;
    public final Boolean halfConnection;
    public final Integer mtu;
    public final Boolean udpAcceleration;
    public final Boolean qos;

    /**
     * Values are stored as given with no range checks, so a negative mtu or maxConnections passes
     * through unchanged.
     */
    public EngineTuning(final Integer maxConnections, final Boolean halfConnection, final Integer mtu,
            final Boolean udpAcceleration, final Boolean qos) {
        this.maxConnections = maxConnections;
        this.halfConnection = halfConnection;
        this.mtu = mtu;
        this.udpAcceleration = udpAcceleration;
        this.qos = qos;
    }

    /**
     * Compares field by field with Intrinsics.areEqual, so two unset values match and an unset
     * value never equals a set one, for example mtu null against 1400.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EngineTuning)) {
            return false;
        }
        final EngineTuning other = (EngineTuning) o;
        if (!Intrinsics.areEqual(maxConnections, other.maxConnections)) {
            return false;
        }
        if (!Intrinsics.areEqual(halfConnection, other.halfConnection)) {
            return false;
        }
        if (!Intrinsics.areEqual(mtu, other.mtu)) {
            return false;
        }
        if (!Intrinsics.areEqual(udpAcceleration, other.udpAcceleration)) {
            return false;
        }
        if (!Intrinsics.areEqual(qos, other.qos)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, which keeps the hash consistent with the null-aware equals.
        int result = maxConnections == null ? 0 : maxConnections.hashCode();
        result = 31 * result + (halfConnection == null ? 0 : halfConnection.hashCode());
        result = 31 * result + (mtu == null ? 0 : mtu.hashCode());
        result = 31 * result + (udpAcceleration == null ? 0 : udpAcceleration.hashCode());
        result = 31 * result + (qos == null ? 0 : qos.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Unset fields print as null.
        return "EngineTuning(maxConnections=" + maxConnections + ", halfConnection=" + halfConnection + ", mtu=" + mtu
                + ", udpAcceleration=" + udpAcceleration + ", qos=" + qos + ")";
    }
}
