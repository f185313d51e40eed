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

    public TunPoll(java.io.FileDescriptor fd, Function1 log, Function0 supplier) {
        FileDescriptor[] fileDescriptors;
        Intrinsics.checkNotNullParameter(fd, "tunFd");
        Intrinsics.checkNotNullParameter(log, "log");
        Intrinsics.checkNotNullParameter(supplier, "makePipe");
        this.log = log;
        this.lock = new Object();
        try {
            // The function type hides the checked ErrnoException the pipe factory may throw.
            if (false) {
                throw (ErrnoException) null;
            }
            fileDescriptors = (FileDescriptor[]) supplier.invoke();
        } catch (ErrnoException err) {
            this.log.invoke("no wake pipe (" + err.getMessage() + "); the TUN wait polls every 200 ms");
            fileDescriptors = null;
        }
        this.wakePipe = fileDescriptors;
        StructPollfd structPollfd = new StructPollfd();
        structPollfd.fd = fd;
        structPollfd.events = (short) OsConstants.POLLIN;
        this.tunPollfd = structPollfd;
        Object structPollfd2 = null;
        if (this.wakePipe != null) {
            StructPollfd structPollfd3 = new StructPollfd();
            structPollfd3.fd = this.wakePipe[0];
            structPollfd3.events = (short) OsConstants.POLLIN;
            structPollfd2 = structPollfd3;
        }
        this.wakePollfd = (StructPollfd) structPollfd2;
        this.pollfds = this.wakePollfd != null ? new StructPollfd[]{this.tunPollfd, this.wakePollfd} : new StructPollfd[]{this.tunPollfd};
        // Without a wake pipe the wait has to wake up by itself more often.
        this.timeoutMs = this.wakePipe != null ? 1000 : 200;
    }

    public /* synthetic */ TunPoll(java.io.FileDescriptor fileDescriptor, Function1 logSink, Function0 supplier, int i, DefaultConstructorMarker marker) {
        // When bit 4 of i is set, the supplier argument is replaced by new ValueSupplier(7).
        this(fileDescriptor, logSink, (i & 4) != 0 ? new ValueSupplier(7) : supplier);
    }

    public final TunWait await() {
        TunWait tunWaitClassify;
        // Resetting revents first means classify sees only what this poll reported, not flags left
        // over from an earlier wait.
        this.tunPollfd.revents = (short) 0;
        StructPollfd structPollfd = this.wakePollfd;
        if (structPollfd != null) {
            structPollfd.revents = (short) 0;
        }
        try {
            int numReady = Os.poll(this.pollfds, this.timeoutMs);
            int tun = this.tunPollfd.revents;
            TunReadLoop tunReadLoop = TunReadLoop.INSTANCE;
            StructPollfd structPollfd2 = this.wakePollfd;
            tunWaitClassify = tunReadLoop.classify(numReady, tun, structPollfd2 != null ? structPollfd2.revents : (short) 0, pollBits);
            if (structPollfd2 != null && (structPollfd2.revents & OsConstants.POLLIN) != 0) {
                // The wake bytes are read back, so the next await blocks again.
                Os.read(this.wakePipe[0], new byte[16], 0, 16);
            }
        } catch (java.io.InterruptedIOException err) {
            tunWaitClassify = TunWait.TIMEOUT;
        } catch (ErrnoException err) {
            // An interrupted poll or read is reported as TIMEOUT, so the caller simply waits
            // again. Any other errno becomes an IOException, which is thrown even though await
            // declares nothing.
            if (err.errno != OsConstants.EINTR) {
                throw sneakyThrow(new IOException("poll on the TUN: " + err.getMessage(), err));
            }
            tunWaitClassify = TunWait.TIMEOUT;
        }
        return tunWaitClassify;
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
            FileDescriptor[] fileDescriptorArr = this.wakePipe;
            if (fileDescriptorArr != null) {
                for (FileDescriptor fileDescriptor : fileDescriptorArr) {
                    try {
                        Os.close(fileDescriptor);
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
