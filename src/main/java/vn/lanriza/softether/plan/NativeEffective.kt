package vn.lanriza.softether.plan

/**
 * Effective settings reported by the native engine. All fields are nullable except
 * [udpAccelDown], which defaults to false.
 */
data class NativeEffective(
    val loginCount: Int? = null,
    val loginHalf: Boolean? = null,
    val loginQos: Boolean? = null,
    val loginUdpAccel: Boolean? = null,
    val granted: Int? = null,
    val serverMax: Int? = null,
    val halfGranted: Boolean? = null,
    val receiveChild: Boolean? = null,
    val live: Int? = null,
    val udpActive: Boolean? = null,
    val udpAccelDown: Boolean = false,
) {
    /** Half was requested and granted, but there is no receive child. */
    val halfWithoutReceivePath: Boolean
        get() = loginHalf == true && halfGranted == true && receiveChild == false

    /** The same snapshot with half requested and granted and no receive child. */
    fun withoutReceivePath(): NativeEffective =
        copy(loginHalf = true, halfGranted = true, receiveChild = false)
}
