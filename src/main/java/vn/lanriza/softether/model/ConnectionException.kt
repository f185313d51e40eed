/*
 * Represents a failed connection as an exception that keeps the native error code and server
 * error, and fromNative builds its message from both codes.
 */
package vn.lanriza.softether.model

class ConnectionException(
    message: String,
    val errorCode: Int = SoftEtherError.UNKNOWN,
    val serverError: Int = 0
) : Exception(message) {

    /**
     * Recomputed on every read from the two stored codes.
     */
    val code: Int? get() = SoftEtherError.contractCode(errorCode, serverError)

    companion object {
        // hasPassword and cdnError only shape the message text and are not kept on the exception.
        fun fromNative(
            errorCode: Int,
            serverError: Int,
            hasPassword: Boolean = false,
            cdnError: String = ""
        ): ConnectionException {
            return ConnectionException(
                message = SoftEtherError.describe(
                    errorCode,
                    serverError,
                    hasPassword,
                    cdnError
                ),
                errorCode = errorCode,
                serverError = serverError
            )
        }
    }
}
