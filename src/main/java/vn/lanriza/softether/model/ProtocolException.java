/*
 * Checked exception that carries a non-null message describing a protocol failure.
 */
package vn.lanriza.softether.model;

import intrinsics.ActionMatchers;

public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
        ActionMatchers.checkNotNullParameter(message, "message");
    }
}
