/*
 * Watches for an acceleration start that never comes. The first active call sets the reference
 * time, and any reported start latches the watch off for good. observe is synchronized because
 * every call may change this shared state.
 */
package vn.lanriza.softether.plan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AccelStartWatch {
    public static final Companion Companion = new Companion(null);
    public static final long START_WINDOW_MS = 30000;
    public boolean latched;
    public long startMs = -1;

    // True once acceleration has been on for START_WINDOW_MS without ever reporting a start.
    public final synchronized boolean observe(boolean active, Boolean started, long nowMs) {
        if (!active) {
            return false;
        }
        // Once latched, every later call returns false, even though startMs stays set.
        if (Intrinsics.areEqual(started, Boolean.TRUE)) {
            this.latched = true;
        }
        if (this.latched) {
            return false;
        }
        // A startMs of -1 means no reference yet; it is set once and never reset, e.g. a first
        // active call at 1000 makes calls from 31000 on return true.
        if (this.startMs < 0) {
            this.startMs = nowMs;
        }
        return nowMs - this.startMs >= START_WINDOW_MS;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }
}
