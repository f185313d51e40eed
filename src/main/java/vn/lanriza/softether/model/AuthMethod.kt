package vn.lanriza.softether.model

/** How the client proves the account to the hub. */
enum class AuthMethod {
    /** Username and password sent as is inside the TLS channel. */
    PLAIN_PASSWORD,
}
