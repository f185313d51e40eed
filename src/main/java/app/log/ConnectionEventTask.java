/*
 * Records one RtLink sample whose label is picked by an integer kind. Kinds 0 to 3 map to connect,
 * periodic, network and reconnect, so the same Runnable class serves several triggers.
 */
package app.log;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import vn.lanriza.softether.log.RtLink;

public final class ConnectionEventTask implements Runnable {
    public final int kind;

    public ConnectionEventTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                RtLink.INSTANCE.recordSample("connect");
                return;
            case 1:
                RtLink.INSTANCE.recordSample("periodic");
                return;
            case 2:
                RtLink.INSTANCE.recordSample("network");
                return;
            case 3:
                RtLink.INSTANCE.recordSample("reconnect");
                return;
            default:
                // For any other kind, no sample is recorded; the branch only reads a static field
                // from the scheduler receiver.
                int i = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
        }
    }
}
