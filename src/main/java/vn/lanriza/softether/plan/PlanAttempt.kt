/*
 * Pairs a target with an optional port and exposes its serverId.
 */
package vn.lanriza.softether.plan

/**
 * One attempt: a target and the port it connects through, if any.
 */
data class PlanAttempt(val target: AutoTarget, val port: Int?) {
    val serverId: String get() = target.serverId
}
