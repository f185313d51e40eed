/*
 * Runs one of five actions on a target whose type depends on kind: establishing a
 * VpnService.Builder, reading the install id from a controller's no-backup directory, reading an
 * AtomicBoolean, flushing a file log, or awaiting a TUN poll. invoke() casts target to the type
 * for its kind, so a mismatched kind and target throw ClassCastException.
 */
package app.walk;

import android.net.VpnService;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import vn.lanriza.softether.controller.ConnectionController;
import vn.lanriza.softether.log.RtFileLog;
import vn.lanriza.softether.terminal.TunPoll;
import vn.lanriza.softether.terminal.TunTerminal;
import vn.lanriza.softether.util.InstallIdentity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ResourceTask implements Function0 {
    public final int kind;
    public final Object target;

    public ResourceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        TunTerminal.Companion companion;
        int i = this.kind;
        switch (i) {
            case 0:
                // establish() returns the TUN descriptor, or null when the app is not prepared as
                // the VPN, and that null is returned unchanged.
                return ((VpnService.Builder) target).establish();
            case 1:
                InstallIdentity installIdentity = InstallIdentity.INSTANCE;
                File noBackupFilesDir = ((ConnectionController) target).context.getNoBackupFilesDir();
                // Files under getNoBackupFilesDir() are left out of automatic backup.
                Intrinsics.checkNotNullExpressionValue(noBackupFilesDir, "getNoBackupFilesDir(...)");
                return installIdentity.installId(noBackupFilesDir);
            case 2:
                // Boxes the flag's current value and leaves the flag itself unchanged.
                return Boolean.valueOf(((AtomicBoolean) target).get());
            case 3:
                RtFileLog rtFileLog = (RtFileLog) target;
                // A failed flush closes and drops the stream
                try {
                    OutputStream outputStream = rtFileLog.output;
                    if (outputStream != null) {
                        outputStream.flush();
                    }
                } catch (Throwable flushError) {
                    // Errors from close are ignored so that the stream is dropped in every failure
                    // case.
                    try {
                        OutputStream outputStream = rtFileLog.output;
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Throwable closeError) {
                    }
                    // Once output is null, a later flush through case 3 finds no stream and does
                    // nothing.
                    rtFileLog.output = null;
                }
                return Unit.INSTANCE;
            default:
                companion = TunTerminal.Companion;
                // Any kind above 3 reaches this branch and returns whatever await() yields.
                return ((TunPoll) target).await();
        }
    }
}
