/*
 * Picks the SNI value and the name to verify the certificate against, from the host, an optional
 * tlsName and two flags, using the IPv4-literal test of HostResolver.
 */
package vn.lanriza.softether.util;

/**
 * What a TLS handshake verifies against and whether to send SNI.
 */
public final class TlsNames {

    public static final TlsNames INSTANCE = new TlsNames();

    private TlsNames() {}

    /**
     * Returns [sniHostName] only when SNI was asked for, the certificate is not
     * pinned, the host is an IPv4 literal and [tlsName] is a name rather than an
     * IPv4 literal; 0 otherwise.
     */
    public final int sniMode(String host, String tlsName, int sniHostName, boolean sniForIp, boolean certPinned) {
        boolean isIp = HostResolver.INSTANCE.isIpv4Literal(host);
        // A tlsName that is itself an IPv4 literal counts as no name, so sniHostName is returned
        // only for an IP host that has a real name to send.
        boolean hasName = tlsName.length() > 0 && !HostResolver.INSTANCE.isIpv4Literal(tlsName);
        if (!sniForIp || certPinned || !isIp || !hasName) {
            return 0;
        }
        return sniHostName;
    }

    /**
     * The name the certificate is verified against: [tlsName] when set, else the
     * host, or an empty string when the host is an IPv4 literal.
     */
    public final String verifyName(String host, String tlsName) {
        if (tlsName.length() == 0) {
            return HostResolver.INSTANCE.isIpv4Literal(host) ? "" : host;
        }
        return tlsName;
    }
}
