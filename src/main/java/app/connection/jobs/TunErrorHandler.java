/*
 * Serves two unrelated uses, chosen by kind. Kind 0 logs a TUN interface exception and, unless the
 * controller held in arg is stopped, hands TunErrorReport with the stored long to launch. Every
 * other kind writes that long into a SharedPreferences editor.
 */
package app.connection.jobs;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;


import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtLog;

public final class TunErrorHandler implements Function1 {
    public final Object arg;
    public final int kind;
    public final long sessionId;

    public TunErrorHandler(int kind, long sessionId, Object arg) {
        this.kind = kind;
        this.arg = arg;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            case 0: {
                Exception it = (Exception) p1;
                RtLog.INSTANCE.e("ConnectionController", "TUN interface error", it);
                ConnectionController controller = (ConnectionController) this.arg;
                if (!controller.stopped.get()) {
                    BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> TunErrorReportKt.tunErrorReport(controller, this.sessionId, c));
                }
                return Unit.INSTANCE;
            }
            default: {
                SharedPreferences.Editor editor = (SharedPreferences.Editor) p1;
                // The key is "u:" followed by arg, so arg "a" gives "u:a". Nothing is applied or
                // committed here, so the caller must do that.
                editor.putLong("u:" + ((String) this.arg), this.sessionId);
                return Unit.INSTANCE;
            }
        }
    }
}
