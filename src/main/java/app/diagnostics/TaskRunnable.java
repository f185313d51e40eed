/*
 * Runs one of two jobs, chosen by which constructor built it. Mode 0 collects diagnostics on the
 * current thread and always posts the outcome back through the owning VpnPlugin's main-thread
 * handler. Mode 1 looks up a transport backend by the request's name, wraps the event handle with
 * it, and submits a TaskEnvelope to the runner's meter. The fields are typed Object and are cast
 * back in run according to mode, so each constructor fixes what run expects.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.logging.Logger;

/* Mode 1's types are Google datatransport's, which this app does not ship (see the constructor).
import app.executor.TaskRunner;
import app.executor.TaskEnvelope;
import app.net.TransportBackend;
import backends.HandleFactory;
*/
import dispatch.ResultRunnable;
/*
import events.EventHandle;
import events.EventRequest;
import metering.Meter;
*/
import io.flutter.plugin.common.MethodChannel.Result;
/*
import scopes.ScopeKey;
import storage.EventQueue;
*/

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object owner;
    public final Object callback;

    /**
     * Sets mode 1; the runner, request and handle are later cast back from payload, owner and
     * callback.
     */
    // Mode 1 is a piece of Google datatransport merged into this class; nothing in the app builds
    // it and its types are absent, so its constructor and branch stay commented out.
    /*
    public TaskRunnable(TaskRunner taskRunner, EventRequest eventRequest, ScopeKey senderEventChannel, EventHandle handle) {
        this.mode = 1;
        this.payload = taskRunner;
        this.owner = eventRequest;
        this.callback = handle;
    }
    */

    public TaskRunnable(Object payload, VpnPlugin owner, Result callback) {
        this.mode = 0;
        this.payload = payload;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            Object params = this.payload;
            Result result = (Result) this.callback;
            VpnPlugin owner = (VpnPlugin) this.owner;
            ArrayList list = null;
            try {
                // Any Throwable from collection is swallowed and leaves list null, so the caller
                // still gets a reply, carrying a null list.
                list = DiagnosticsCollector.collectDiagnostics(params);
            } catch (Throwable th) {
                // a failed collection is reported as a null list
            }
            // The post happens on every path of mode 0, so the Result is always completed on
            // the plugin's handler thread.
            owner.handler.post(new ResultRunnable(list, 6, result));
        } else {
            /*
            EventRequest eventRequest = (EventRequest) this.owner;
            String str = eventRequest.name;
            EventHandle eventHandle = (EventHandle) this.callback;
            TaskRunner taskRunner = (TaskRunner) this.payload;
            Logger logger = TaskRunner.LOGGER;
            try {
                TransportBackend createNetworkBackend = taskRunner.sink.find(str);
                // When no backend is registered under the name, a warning is logged, nothing is
                // scheduled and the handle gets the error.
                if (createNetworkBackend == null) {
                    String lyric = "Transport backend '" + str + "' is not registered";
                    logger.warning(lyric);
                    IllegalArgumentException illegalArgumentException = new IllegalArgumentException(lyric);
                    eventHandle.onSchedule(illegalArgumentException);
                } else {
                    EventHandle ioDispatcher = ((HandleFactory) createNetworkBackend).wrap(eventHandle);
                    Meter taskEnvelope = taskRunner.meter;
                    // The envelope is built with the runner, the original request, the wrapped
                    // handle and kind 0, then handed to the meter to execute.
                    TaskEnvelope taskEnvelope2 = new TaskEnvelope(taskRunner, eventRequest, ioDispatcher, 0);
                    ((EventQueue) taskEnvelope).execute(taskEnvelope2);
                }
                return;
            } catch (Exception error) {
                logger.warning("Error scheduling event ".concat(String.valueOf(error.getMessage())));
                return;
            }
            */
        }
    }
}
