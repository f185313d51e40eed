/*
 * One deviation as a field and reason pair, writable to a plan map; the companion holds named
 * string constants.
 */
package vn.lanriza.softether.plan

/**
 * One deviation record: the field that was not delivered as requested and the reason.
 */
data class Deviation(val field: String, val reason: String) {
    fun toMap(): Map<String, Any> = mutableMapOf("field" to field, "reason" to reason)

    companion object {
        const val LANE = "lane"
        const val PROXY = "proxy"
        const val RAISED = "raised"
        const val ENGINE_LIMIT = "engineLimit"
        const val SERVER_REFUSED = "serverRefused"
        const val PATH_DOWN = "pathDown"
    }
}
