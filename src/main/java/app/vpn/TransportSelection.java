/*
 * Holds a TCP flag and an R-UDP mode bitmask; equality and hashing use both.
 */
package app.vpn;

/**
 * Cờ chọn transport.
 *
 *  - [tcp]=true → bật TCP.
 *  - [raceModes] (bitmask) → R-UDP: 1 = UDP, 2 = DNS, 4 = ICMP.
 */
public final class TransportSelection {

    public final boolean tcp;
    public final int raceModes;

    /**
     * The constructor takes raceModes before tcp, the reverse of the field order. So
     * TransportSelection(3, true) selects UDP and DNS plus TCP.
     */
    public TransportSelection(int raceModes, boolean tcp) {
        this.tcp = tcp;
        this.raceModes = raceModes;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TransportSelection)) {
            return false;
        }
        final TransportSelection other = (TransportSelection) o;
        if (tcp != other.tcp) {
            return false;
        }
        return raceModes == other.raceModes;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash, matching equals.
        return Boolean.hashCode(tcp) * 31 + Integer.hashCode(raceModes);
    }

    @Override
    public String toString() {
        return "TransportSelection(tcp=" + tcp + ", raceModes=" + raceModes + ")";
    }
}
