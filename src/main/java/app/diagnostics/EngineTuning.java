/*
 * Holds the five optional knobs read from the tuning section of a start request and gives them
 * value semantics: instances with the same field values compare equal and hash alike.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

/**
 * Optional engine tuning knobs. Every field is null when the request did not
 * supply a valid value for it.
 */
public final class EngineTuning {
    public final Integer maxConnections;
    public final Boolean halfConnection;
    public final Integer mtu;
    public final Boolean udpAcceleration;
    public final Boolean qos;

    public EngineTuning(
            Integer maxConnections,
            Boolean halfConnection,
            Integer mtu,
            Boolean udpAcceleration,
            Boolean qos) {
        this.maxConnections = maxConnections;
        this.halfConnection = halfConnection;
        this.mtu = mtu;
        this.udpAcceleration = udpAcceleration;
        this.qos = qos;
    }

    @Override
    public final boolean equals(Object o) {
        // Compares the five fields in declaration order and returns false at the first one that
        // differs.
        if (this == o) {
            return true;
        }
        if (!(o instanceof EngineTuning)) {
            return false;
        }
        EngineTuning other = (EngineTuning) o;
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
    public final int hashCode() {
        // Each field's hash is added and the sum multiplied by 31 before the next field, with null
        // adding 0, so an all-null instance hashes to 0 and swapping two field values changes the
        // result.
        int result = (maxConnections == null ? 0 : maxConnections.hashCode()) * 31;
        result = (result + (halfConnection == null ? 0 : halfConnection.hashCode())) * 31;
        result = (result + (mtu == null ? 0 : mtu.hashCode())) * 31;
        result = (result + (udpAcceleration == null ? 0 : udpAcceleration.hashCode())) * 31;
        return result + (qos != null ? qos.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints every field, writing null for unset knobs, for example
        // EngineTuning(maxConnections=4, halfConnection=null, mtu=1400, udpAcceleration=null,
        // qos=true).
        return "EngineTuning(maxConnections=" + maxConnections + ", halfConnection=" + halfConnection
                + ", mtu=" + mtu + ", udpAcceleration=" + udpAcceleration + ", qos=" + qos + ")";
    }

}
