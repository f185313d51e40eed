package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/**
 * Một lần kết nối: [EngineRequest] + trạng thái đang thử.
 */
public final class ConnectPlan {
    public final EngineRequest request;

    public String host;

    public int port;

    public boolean userStopped = false;

    public boolean connected = false;

    public boolean retryInFlight = false;

    public boolean retryUsed;

    public ConnectPlan(final EngineRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        this.request = request;
        host = request.primaryHost;
        port = request.primaryPort;
        // Requests with endpoints or cdnws have no second host to try, so retryUsed starts set.
        retryUsed = !request.endpoints.isEmpty() || request.cdnws;
    }
}
