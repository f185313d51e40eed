/*
 * Runs one native client call on a session handle, chosen by a fixed action code, so a single
 * Function1 type can be handed to the controller's handleGuard for several operations. Codes 0, 3,
 * 4, 5 and 6 call nativeDestroy and return Unit; 1, 2 and 7 return nativeGetTerminalReason; 8
 * calls nativePrepareReconnect; any other code calls nativeSendKeepaliveAll.
 */
package app.monitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.lanriza.softether.controller.ConnectionController;

public final class NativeCallTask implements Function1 {
    // Selects which native call runs on the session handle
    public final int action;
    public final ConnectionController controller;

    public NativeCallTask(ConnectionController connectionController, int action) {
        this.action = action;
        this.controller = connectionController;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                long longValue = (Long) obj;
                this.controller.client.nativeDestroy(longValue);
                return Unit.INSTANCE;
            case 1:
                long longValue2 = (Long) obj;
                return this.controller.client.nativeGetTerminalReason(longValue2);
            case 2:
                long longValue3 = (Long) obj;
                return this.controller.client.nativeGetTerminalReason(longValue3);
            case 3:
                long longValue4 = (Long) obj;
                this.controller.client.nativeDestroy(longValue4);
                return Unit.INSTANCE;
            case 4:
                long longValue5 = (Long) obj;
                this.controller.client.nativeDestroy(longValue5);
                return Unit.INSTANCE;
            case 5:
                long longValue6 = (Long) obj;
                this.controller.client.nativeDestroy(longValue6);
                return Unit.INSTANCE;
            case 6:
                long longValue7 = (Long) obj;
                this.controller.client.nativeDestroy(longValue7);
                return Unit.INSTANCE;
            case 7:
                long longValue8 = (Long) obj;
                return this.controller.client.nativeGetTerminalReason(longValue8);
            case 8:
                long longValue9 = (Long) obj;
                ConnectionController connectionController = this.controller;
                // Forces a full reconnect only when the session is not resumable, so resumable
                // true passes false; this matches ReconnectPreparer with force false.
                return connectionController.client.nativePrepareReconnect(longValue9, !connectionController.resumable);
            // Every code outside 0 to 8 lands here, negative ones included.
            default:
                long longValue10 = (Long) obj;
                return this.controller.client.nativeSendKeepaliveAll(longValue10);
        }
    }
}
