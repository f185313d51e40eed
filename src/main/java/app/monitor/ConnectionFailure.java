/*
 * Checked exception that carries a ConnectionException and copies its message.
 */
package app.monitor;

import vn.lanriza.softether.model.ConnectionException;

public final class ConnectionFailure extends Exception {
    public final ConnectionException cause;

    public ConnectionFailure(ConnectionException connectionException) {
        // A null argument throws NullPointerException here; Throwable's own cause is not set, so
        // getCause() returns null and the wrapped exception is reachable only through the field.
        super(connectionException.getMessage());
        this.cause = connectionException;
    }
}
