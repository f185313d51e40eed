/*
 * Checked exception that carries a non-null message describing a timeout.
 */
package vn.lanriza.softether.model;

import intrinsics.ActionMatchers;

public final class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
        ActionMatchers.checkNotNullParameter(message, "message");
    }
}
