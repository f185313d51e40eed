/*
 * Names each new thread by kind and marks it as a daemon, so none of these threads keeps the
 * process alive. Kind 0 gives "diag-logs", which VpnPlugin's shared executor uses. Kinds 1 to 3
 * give "mtu-probe", "rt-file-log" and "rt-link".
 */
package app.diagnostics;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedDaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread;
        switch (this.kind) {
            case 0:
                thread = new Thread(runnable, "diag-logs");
                thread.setDaemon(true);
                break;
            case 1:
                thread = new Thread(runnable, "mtu-probe");
                thread.setDaemon(true);
                break;
            case 2:
                thread = new Thread(runnable, "rt-file-log");
                thread.setDaemon(true);
                break;
            case 3:
                thread = new Thread(runnable, "rt-link");
                thread.setDaemon(true);
                break;
            // Any kind outside 0 to 3, including a negative one, gives "connect-watchdog".
            default:
                thread = new Thread(runnable, "connect-watchdog");
                thread.setDaemon(true);
                break;
        }
        return thread;
    }
}
