/*
 * A value naming one place to connect: host, port, TLS name and an optional server endpoint,
 * compared field by field so targets can be matched or kept in hash-based collections. equals and
 * hashCode cover the same four fields, so a field added to one must be added to the other.
 */
package app.monitor;

import kotlin.jvm.internal.Intrinsics;

import vn.lanriza.softether.model.ServerEndpoint;

public final class ConnectionTarget {
    public final String host;
    public final ServerEndpoint endpoint;
    public final int port;
    public final String tlsName;

    public ConnectionTarget(String host, int port, String tlsName, ServerEndpoint serverEndpoint) {
        this.host = host;
        this.port = port;
        this.tlsName = tlsName;
        this.endpoint = serverEndpoint;
    }

    /**
     * Equal only when host, port, tlsName and endpoint all match.
     */
    @Override
    public final boolean equals(Object obj) {
        // The same instance is equal at once; any other type, null included, is not equal.
        if (this != obj) {
            if (obj instanceof ConnectionTarget) {
                ConnectionTarget connectTarget = (ConnectionTarget) obj;
                if (Intrinsics.areEqual(this.host, connectTarget.host)) {
                    if (this.port == connectTarget.port) {
                        if (Intrinsics.areEqual(this.tlsName, connectTarget.tlsName)) {
                            if (Intrinsics.areEqual(this.endpoint, connectTarget.endpoint)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // host must be non-null here because its hashCode is called directly. A null endpoint
        // contributes 0, so equal targets hash alike.
        int result = (((this.host.hashCode() * 31) + this.port) * 31 + this.tlsName.hashCode()) * 31;
        // The usual 31-multiplier fold: host hash h, port 443 and tlsName hash t give
        // ((h*31+443)*31+t)*31, and the endpoint's hash is added last.
        ServerEndpoint serverEndpoint = this.endpoint;
        return result + (serverEndpoint == null ? 0 : serverEndpoint.hashCode());
    }

    @Override
    public final String toString() {
        return "Target(host=" + this.host + ", port=" + this.port + ", tlsName=" + this.tlsName + ", endpoint=" + this.endpoint + ")";
    }
}
