/*
 * Bundles an executor, a backend registry, a serializer, a timer and a meter into one dispatcher
 * object. It is built once with all five, and it only stores them for other code to read.
 */
package app.executor;

import app.net.BackendRegistry;

import network.NetworkInfo;

import serialization.Serializer;

import timing.Timer;

import metrics.Meter;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class TaskRunner implements TaskDispatcher {

    /**
     * The logger is keyed by NetworkInfo's class name rather than TaskRunner's, so its output
     * appears under that name.
     */
    public static final Logger LOGGER = Logger.getLogger(NetworkInfo.class.getName());

    public final Executor executor;
    public final BackendRegistry sink;
    public final Serializer serializer;
    public final Timer timer;
    public final Meter meter;

    public TaskRunner(
            Executor executor,
            BackendRegistry sink,
            Serializer serializer,
            Timer timer,
            Meter meter) {
        // Every field is public and final, so the collaborators are fixed once construction
        // finishes and are shared with any code that reads them.
        this.executor = executor;
        this.sink = sink;
        this.serializer = serializer;
        this.timer = timer;
        this.meter = meter;
    }

}
