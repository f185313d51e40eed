/*
 * A checked exception that carries the RudpBulk.Info of a failed R-UDP bulk attempt; its message
 * is fixed, so a handler reads the details from info.
 */
package vn.lanriza.softether.util;

/**
 * Thrown when R-UDP bulk does not pass on the current network; [info] describes
 * the attempt so the connection can be made again without it.
 */
public final class RudpBulkFallbackException extends Exception {

    public final RudpBulk.Info info;

    public RudpBulkFallbackException(RudpBulk.Info info) {
        super("R-UDP bulk does not pass on this network; reconnecting without it");
        this.info = info;
    }

    public final RudpBulk.Info getInfo() {
        return info;
    }

}
