/*
 * Each instance holds a lock. When i is 1 the lock is a plain Object and a four-thread pool is
 * created with StartupThreadFactory. Any other i makes the lock a nested StartupInitializer built
 * with 1.
 */
package app.ui.startup;

import java.util.concurrent.Executors;

import core.DeviceInfoBuilder;

public final class StartupInitializer extends DeviceInfoBuilder {
    public static volatile StartupInitializer instance;
    public final Object lock;

    public StartupInitializer(int i) {
        super();
        switch (i) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new StartupThreadFactory());
                return;
            default:
                this.lock = new StartupInitializer(1);
                return;
        }
    }
}
