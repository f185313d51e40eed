package app.monitor;

import vn.lanriza.softether.model.ServerEndpoint;

public final class ConnectTarget {
    public final String host;
    public final ServerEndpoint endpoint;
    public final int port;
    public final String tlsName;

    public ConnectTarget(String host, int port, String tlsName, ServerEndpoint serverEndpoint) {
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
        if (this != obj) {
            if (obj instanceof ConnectTarget) {
                ConnectTarget connectTarget = (ConnectTarget) obj;
                if (T1.h_2.a(this.host, connectTarget.host)) {
                    if (this.port == connectTarget.port) {
                        if (T1.h_2.a(this.tlsName, connectTarget.tlsName)) {
                            if (T1.h_2.a(this.endpoint, connectTarget.endpoint)) {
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
        int y = B1.g_2.y(this.tlsName, B1.g_2.w(this.port, this.host.hashCode() * 31, 31), 31);
        ServerEndpoint serverEndpoint = this.endpoint;
        return y + (serverEndpoint == null ? 0 : serverEndpoint.hashCode());
    }

    @Override
    public final String toString() {
        return "Target(host=" + this.host + ", port=" + this.port + ", tlsName=" + this.tlsName + ", endpoint=" + this.endpoint + ")";
    }
}
