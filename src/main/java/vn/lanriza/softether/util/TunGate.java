/*
 * Guards creation and teardown of a TUN device against session generations that change
 * concurrently. open and revoke set the live generation under monitor. establish builds a device
 * under lock and adopts it only if its generation is still live at the end; release closes an
 * adopted device whose generation has moved on. monitor guards current, currentGeneration and
 * writes to generation, and closer.invoke is called outside it on each device that is dropped.
 */
package vn.lanriza.softether.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ties the TUN device to a session generation: a device made for a generation
 * that is no longer live is closed instead of being handed out.
 */
public final class TunGate<T> {

    /**
     * Unchecked because it is a CancellationException, so callers of establish need not declare
     * it.
     */
    public static final class Stale extends CancellationException {
        public final int generation;

        public Stale(int generation) {
            super("request " + generation + " was stopped: no TUN");
            this.generation = generation;
        }

        public final int getGeneration() {
            return generation;
        }
    }

    public final Function1 closer;
    public final Object monitor = new Object();

    /** Held by establishments, and by a release when it can be taken in time. */
    public final ReentrantLock lock = new ReentrantLock();

    /** The current session generation; zero once revoked. */
    public volatile int generation;

    /** The device adopted by an establishment, and the generation it was made for. */
    public Object current;
    public int currentGeneration;

    public TunGate(Function1 close) {
        this.closer = close;
    }

    /** Forgets [tun] without closing it, if it is the adopted device. */
    public final void disown(T tun) {
        synchronized (monitor) {
            if (current == tun) {
                current = null;
                currentGeneration = 0;
            }
        }
    }

    /**
     * Closes the adopted device if the generation it was made for is no longer
     * current, after waiting up to [drainMs] for a running establishment; returns
     * whether that wait succeeded.
     */
    public final boolean release(long drainMs) {
        try {
            // A failed wait still goes on to the stale check below, only without the lock; the
            // return value tells the caller which case happened.
            boolean drained = lock.tryLock(drainMs, TimeUnit.MILLISECONDS);
            try {
                Object close = null;
                synchronized (monitor) {
                    if (current != null && currentGeneration != generation) {
                        close = current;
                        current = null;
                        currentGeneration = 0;
                    }
                }
                // Closing after monitor is left keeps closer.invoke from running while open, revoke or
                // runIfLive wait.
                if (close != null) {
                    closer.invoke(close);
                }
            } finally {
                if (drained) {
                    lock.unlock();
                }
            }
            return drained;
        } catch (Throwable thrown) {
            // Any Throwable, including an InterruptedException from tryLock, is rethrown as is
            // without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Makes [generation] the live one. */
    public final void open(int generation) {
        synchronized (monitor) {
            this.generation = generation;
        }
    }

    /** Leaves no generation live. */
    public final void revoke() {
        synchronized (monitor) {
            generation = 0;
        }
    }

    /**
     * Reads the volatile generation without monitor, so the answer can be stale by the time the
     * caller acts; establish and runIfLive check again under their locks.
     */
    public final boolean isLive(int generation) {
        return generation != 0 && this.generation == generation;
    }

    /**
     * Creates the device with [make] while this generation is live and adopts it.
     * Throws Stale when the generation is dead, closing a device made after it
     * died. A null from [make] is returned as is.
     */
    @SuppressWarnings("unchecked")
    public final T establish(int generation, Function0 make) {
        // A cheap check before blocking on lock; it is repeated once the lock is held, because the
        // generation may change while waiting.
        if (!isLive(generation)) {
            throw new Stale(generation);
        }
        lock.lock();
        try {
            if (!isLive(generation)) {
                throw new Stale(generation);
            }
            // make runs outside monitor, so a revoke or open can happen meanwhile; the check below
            // catches that and closes the new device.
            Object tun = make.invoke();
            if (tun == null) {
                return null;
            }
            synchronized (monitor) {
                if (this.generation == generation) {
                    current = tun;
                    currentGeneration = generation;
                    return (T) tun;
                }
            }
            closer.invoke(tun);
            throw new Stale(generation);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs [action] only while this generation is still live.
     */
    public final boolean runIfLive(int generation, Function0 action) {
        synchronized (monitor) {
            if (!isLive(generation)) {
                return false;
            }
            // action runs while holding monitor, so open and revoke cannot change the generation
            // until it returns.
            action.invoke();
            return true;
        }
    }

    /** Rethrows a checked exception, such as an interrupted wait, unchecked. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
