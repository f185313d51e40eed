/*
 * Immutable pair of a tcp flag and an int raceModes value, with equality and hashing over both.
 */
package app.diagnostics;

public final class TransportSelection {
    public final boolean tcp;
    public final int raceModes;

    /**
     * The arguments come in the opposite order to the fields: raceModes first, then tcp.
     */
    public TransportSelection(int raceModes, boolean tcp) {
        this.tcp = tcp;
        this.raceModes = raceModes;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportSelection)) {
            return false;
        }
        TransportSelection other = (TransportSelection) obj;
        if (this.tcp != other.tcp) {
            return false;
        }
        return this.raceModes == other.raceModes;
    }

    public final int hashCode() {
        int result = Boolean.hashCode(this.tcp);
        // Gives 31 times the tcp hash plus raceModes; for example tcp true (1231) and raceModes 2
        // give 1231 * 31 + 2 = 38163.
        return Integer.hashCode(this.raceModes) + (result * 31);
    }

    public final String toString() {
        return "TransportSelection(tcp=" + this.tcp + ", raceModes=" + this.raceModes + ")";
    }
}
