package vn.lanriza.softether.model

/**
 * The engine's error codes as the app contract reads them (EngineHelpers.errorReason):
 * 150 remote_disconnect, 9 auth_failed, 12 access_denied, 20 sessions_limit,
 * 15/16 server_busy, 1/7 server_unreachable; others are judged by their message.
 */
object SoftEtherError {
    const val CONNECT_FAILED = 1
    const val TIMED_OUT = 7
    const val AUTH_FAILED = 9
    const val ACCESS_DENIED = 12
    const val TOO_MANY_CONNECTIONS = 15
    const val HUB_BUSY = 16
    const val SESSIONS_LIMIT = 20
    const val UNKNOWN = 99
    const val REMOTE_DISCONNECT = 150

    /**
     * The code the contract reports: the server's own error wins over the engine's; null when
     * neither names an error.
     */
    fun contractCode(errorCode: Int, serverError: Int): Int? = when {
        serverError != 0 -> serverError
        errorCode != 0 -> errorCode
        else -> null
    }

    /** A readable message whose wording errorReason's keyword match maps back to the same reason. */
    fun describe(errorCode: Int, serverError: Int, hasPassword: Boolean, cdnError: String): String {
        val text = when (val code = contractCode(errorCode, serverError)) {
            AUTH_FAILED ->
                if (hasPassword) "Authentication failed: wrong username or password"
                else "Authentication failed: no password given"
            ACCESS_DENIED -> "Access denied by the server"
            SESSIONS_LIMIT -> "Too many sessions for this user"
            TOO_MANY_CONNECTIONS, HUB_BUSY -> "Server busy (error $code)"
            CONNECT_FAILED -> "Could not connect to the server"
            TIMED_OUT -> "Connection timed out"
            REMOTE_DISCONNECT -> "Disconnected by the server"
            null -> "Connection failed"
            else -> "Engine error $code"
        }
        return if (cdnError.isEmpty()) text else "$text ($cdnError)"
    }

    /** The server refused this account: retrying elsewhere in the plan cannot help. */
    fun isTerminalRejection(code: Int): Boolean =
        code == AUTH_FAILED || code == ACCESS_DENIED || code == SESSIONS_LIMIT

    /** The server is up but takes no more connections right now. */
    fun isServerBusy(code: Int): Boolean = code == TOO_MANY_CONNECTIONS || code == HUB_BUSY
}
