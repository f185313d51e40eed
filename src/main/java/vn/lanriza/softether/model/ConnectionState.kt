package vn.lanriza.softether.model

/** Lifecycle of one engine connection, in the order a connect walks through it. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    TLS_HANDSHAKE,
    PROTOCOL_HANDSHAKE,
    AUTHENTICATING,
    SESSION_SETUP,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
