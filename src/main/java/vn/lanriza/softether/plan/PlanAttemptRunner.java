/*
 * The contract for running one plan attempt as a suspending call, plus checks on the network.
 * DefaultImpls always treats the network as usable, so its awaitUsableNetwork returns true at once
 * whatever the timeout.
 */
package vn.lanriza.softether.plan;

import kotlin.coroutines.Continuation;

public interface PlanAttemptRunner {

    public static final class DefaultImpls {
        public static boolean networkUsableNow(PlanAttemptRunner runner) {
            return true;
        }

        public static Object awaitUsableNetwork(PlanAttemptRunner runner, long timeoutMs, Continuation continuation) {
            return Boolean.TRUE;
        }
    }

    Object awaitUsableNetwork(long timeoutMs, Continuation continuation);

    boolean networkUsableNow();

    String protection();

    Object run(AttemptSpec attemptSpec, Continuation continuation);
}
