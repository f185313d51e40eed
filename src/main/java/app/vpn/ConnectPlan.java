package app.vpn;

/**
 * Một lần kết nối: [EngineRequest] + trạng thái đang thử.
 */
public final class ConnectPlan {
    public final EngineRequest request;

    public String host;

    public int port;

    public boolean retry = false;

    public boolean connected = false;

    public boolean failed = false;

    public boolean hasRoutes;

    public ConnectPlan(final EngineRequest request) {
        T1.h_2.e(request, "request");
        this.request = request;
        host = request.primaryHost;
        port = request.primaryPort;
        // hasRoutes is true with an empty endpoint list as long as cdnws is set.
        hasRoutes = !request.endpoints.isEmpty() || request.cdnws;
    }
}
