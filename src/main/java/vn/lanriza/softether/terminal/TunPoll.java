/*
 * Blocks a reader thread until the TUN descriptor is readable, a wake request arrives, or a
 * timeout passes. The constructor asks the factory for a pipe whose read end is polled next to the
 * TUN; from another thread, wake writes a byte to the write end to end the wait early. Without a
 * pipe, the wait relies on a 200 ms timeout instead of 1000 ms. await clears the revents, polls,
 * and leaves the verdict to TunReadLoop.classify. wake and close share lock and closed, so no byte
 * is written after the pipe is shut.
 */
package vn.lanriza.softether.terminal;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import app.diagnostics.ValueSupplier;

import java.io.FileDescriptor;
import java.io.IOException;

import vn.lanriza.softether.util.TunReadLoop;
import vn.lanriza.softether.util.TunWait;

public final class TunPoll {
    public static final Companion Companion = new Companion(null);

    /** The poll flags the read loop classifies the TUN and wake-pipe events by. */
    public static final TunReadLoop.PollBits pollBits = new TunReadLoop.PollBits(OsConstants.POLLIN, OsConstants.POLLERR,
            OsConstants.POLLHUP, OsConstants.POLLNVAL);
    /**
     * Guarded by lock. Once true it stays true, which makes close run only once and turns wake
     * into a no-op.
     */
    public boolean closed;
    public final Function1 log;
    public final Object lock;
    /**
     * Null when the factory threw ErrnoException; otherwise index 0 is polled and index 1 is
     * written by wake.
     */
    public final FileDescriptor[] wakePipe;
    public final StructPollfd tunPollfd;
    public final StructPollfd wakePollfd;
    /**
     * Built once and reused by every await; the TUN entry always comes first.
     */
    public final StructPollfd[] pollfds;
    public final int timeoutMs;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

    public TunPoll(java.io.FileDescriptor tunFd, Function1 log, Function0 makePipe) {
        FileDescriptor[] fileDescriptors;
        Intrinsics.checkNotNullParameter(tunFd, "tunFd");
        Intrinsics.checkNotNullParameter(log, "log");
        Intrinsics.checkNotNullParameter(makePipe, "makePipe");
        this.log = log;
        this.lock = new Object();
        try {
            // The function type hides the checked ErrnoException the pipe factory may throw.
            if (false) {
                throw (ErrnoException) null;
            }
            fileDescriptors = (FileDescriptor[]) makePipe.invoke();
        } catch (ErrnoException err) {
            this.log.invoke("no wake pipe (" + err.getMessage() + "); the TUN wait polls every 200 ms");
            fileDescriptors = null;
        }
        this.wakePipe = fileDescriptors;
        StructPollfd tunEntry = new StructPollfd();
        tunEntry.fd = tunFd;
        tunEntry.events = (short) OsConstants.POLLIN;
        this.tunPollfd = tunEntry;
        StructPollfd wakeEntry = null;
        if (this.wakePipe != null) {
            wakeEntry = new StructPollfd();
            wakeEntry.fd = this.wakePipe[0];
            wakeEntry.events = (short) OsConstants.POLLIN;
        }
        this.wakePollfd = wakeEntry;
        this.pollfds = this.wakePollfd != null ? new StructPollfd[]{this.tunPollfd, this.wakePollfd} : new StructPollfd[]{this.tunPollfd};
        // Without a wake pipe the wait has to wake up by itself more often.
        this.timeoutMs = this.wakePipe != null ? 1000 : 200;
    }

    public /* synthetic */ TunPoll(java.io.FileDescriptor tunFd, Function1 log, Function0 makePipe, int mask, DefaultConstructorMarker marker) {
        // When bit 4 of mask is set, the makePipe argument is replaced by new ValueSupplier(7).
        this(tunFd, log, (mask & 4) != 0 ? new ValueSupplier(7) : makePipe);
    }

    public final TunWait await() {
        TunWait verdict;
        // Resetting revents first means classify sees only what this poll reported, not flags left
        // over from an earlier wait.
        this.tunPollfd.revents = (short) 0;
        StructPollfd wakeEntry = this.wakePollfd;
        if (wakeEntry != null) {
            wakeEntry.revents = (short) 0;
        }
        try {
            int numReady = Os.poll(this.pollfds, this.timeoutMs);
            int tun = this.tunPollfd.revents;
            verdict = TunReadLoop.INSTANCE.classify(numReady, tun, wakeEntry != null ? wakeEntry.revents : (short) 0, pollBits);
            if (wakeEntry != null && (wakeEntry.revents & OsConstants.POLLIN) != 0) {
                // The wake bytes are read back, so the next await blocks again.
                Os.read(this.wakePipe[0], new byte[16], 0, 16);
            }
        } catch (java.io.InterruptedIOException err) {
            verdict = TunWait.TIMEOUT;
        } catch (ErrnoException err) {
            // An interrupted poll or read is reported as TIMEOUT, so the caller simply waits
            // again. Any other errno becomes an IOException, which is thrown even though await
            // declares nothing.
            if (err.errno != OsConstants.EINTR) {
                throw sneakyThrow(new IOException("poll on the TUN: " + err.getMessage(), err));
            }
            verdict = TunWait.TIMEOUT;
        }
        return verdict;
    }

    /**
     * Closes only the pipe ends, never the TUN descriptor. A failure on one end is logged, and the
     * other end is still closed.
     */
    public final void close() {
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            FileDescriptor[] pipe = this.wakePipe;
            if (pipe != null) {
                for (FileDescriptor end : pipe) {
                    try {
                        Os.close(end);
                    } catch (ErrnoException err) {
                        this.log.invoke("closing the wake pipe failed: " + err);
                    }
                }
            }
        }
    }

    public final boolean getHasWakePipe() {
        return this.wakePipe != null;
    }

    public final void wake() {
        synchronized (this.lock) {
            if (this.wakePipe != null && !this.closed) {
                try {
                    // One byte is enough to make the read end report POLLIN, so a blocked await
                    // returns before its timeout. Errors are logged, never thrown.
                    Os.write(this.wakePipe[1], new byte[]{1}, 0, 1);
                } catch (Exception err) {
                    this.log.invoke("waking the TUN reader failed: " + err);
                }
            }
        }
    }

    /** Throws a checked exception without declaring it in the signature. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
