/*
 * Keeps the single current plan session for the host process and a bounded journal of records.
 * accept checks a plan, issues a fresh HostIntent, makes it current and builds a PlanRun; the
 * worker claims that run once with take and reports progress through emit. emit is accepted only
 * for the current intent, so acceptLegacy, stop or a later accept silently retire every older
 * intent. journalAdd and journalRead keep a cursor-paged log whose sequence numbers are never
 * reset by stop or accept. All shared state is guarded by the object's monitor.
 */
package vn.lanriza.softether.plan

import vn.lanriza.softether.model.ServerEndpoint
import java.security.SecureRandom

object PlanHost {
    const val REJECT_PLAN_STALE = "plan_stale"
    const val REJECT_BAD_PLAN = "bad_plan"
    const val REJECT_ENGINE_TOO_OLD = "engine_too_old"

    /**
     * Sixteen hex characters from 8 random bytes, chosen once per process, so intents or journal
     * cursors from an earlier process never match current ones.
     */
    val hostEpoch: String = run {
        val b = ByteArray(8).also { SecureRandom().nextBytes(it) }
        b.joinToString("") { "%02x".format(it) }
    }
    private var intentSeq = 0L
    private var currentIntent: HostIntent? = null
    private var currentPlanId: String? = null
    private var active = false
    private var eventSeq = 0L
    @Volatile var lastEvent: Map<String, Any?>? = null
        private set

    /**
     * intentSeq only grows, so each accept, acceptLegacy or stop yields an intent that differs
     * from all earlier ones.
     */
    @Synchronized fun nextIntent(): HostIntent = HostIntent(hostEpoch, ++intentSeq)

    @Volatile var listener: ((Map<String, Any?>) -> Unit)? = null

    @Synchronized fun acceptLegacy(): HostIntent {
        val i = nextIntent()
        currentIntent = i; currentPlanId = null; active = true; eventSeq = 0L; lastEvent = null; currentRun = null
        return i
    }

    private fun isCloudHost(host: String?): Boolean =
        host != null && ServerEndpoint.CREATOR.isSoftEtherCloudHost(host)

    @Synchronized
    fun accept(
        plan: AutoPlan, nowMillis: Long, engineBuild: Long,
        proxyEnabled: Boolean, cdnLaneEnabled: Boolean, accountScope: String?,
        maxAgeMillis: Long = 60_000L, currentRevision: String? = null,
    ): Pair<Map<String, Any?>, PlanRun?> {
        // The first failing check wins: engine build, then any stage target whose dial or tlsName
        // is a cloud host, then no stages left to run at nowMillis.
        val reason = when {
            plan.minEngineBuild > engineBuild -> REJECT_ENGINE_TOO_OLD
            plan.stages.any { s -> s.targets.any { t ->
                isCloudHost(t.dial) || isCloudHost(t.tlsName)
            } } -> REJECT_BAD_PLAN
            plan.stagesToRunAt(nowMillis, currentRevision, maxAgeMillis).isEmpty() -> REJECT_PLAN_STALE
            else -> null
        }
        if (reason != null) return mapOf("rejected" to mapOf("reason" to reason)) to null
        val intent = nextIntent()
        currentIntent = intent; currentPlanId = plan.planId; active = true
        eventSeq = 0L; lastEvent = null
        // A plan can pass the staleness check above yet still be stale here; its PlanRun then runs
        // only the TCP stages.
        val stale = plan.isStaleAt(nowMillis, currentRevision, maxAgeMillis)
        val run = PlanRun(plan, intent, stale, proxyEnabled, cdnLaneEnabled, accountScope?.let(Wire.INSTANCE::scope))
        currentRun = run
        return mapOf("accepted" to mapOf("planId" to plan.planId, "intent" to intent.toMap())) to run
    }

    private var currentRun: PlanRun? = null

    /**
     * Hands the run out at most once: a second take, or one with an older intent, gets null.
     */
    @Synchronized
    fun take(intent: HostIntent): PlanRun? {
        val r = currentRun
        return if (r != null && r.intent == intent) {
            currentRun = null
            r
        } else null
    }

    @Synchronized fun currentIntentMap(): Map<String, Any?> = mutableMapOf<String, Any?>("hostEpoch" to hostEpoch).apply {
        currentIntent?.let { put("intent", it.toMap()) }
        currentPlanId?.let { put("planId", it) }
        put("active", currentIntent != null && active)
    }

    /**
     * The record is built under the lock, but the listener is called after the lock is released.
     * planId is always present, null values are dropped, and eventSeq is written last, so it
     * overrides any value the caller passes. For example, the first emit after accept carries
     * eventSeq 1.
     */
    fun emit(intent: HostIntent, event: Map<String, Any?>): Boolean {
        val out = synchronized(this) {
            if (currentIntent != intent) return false
            eventSeq += 1
            LinkedHashMap<String, Any?>().apply {
                put("planId", event["planId"])
                put("intent", intent.toMap())
                event.forEach { (k, v) -> if (k != "planId" && v != null) put(k, v) }
                put("eventSeq", eventSeq)
            }.also { lastEvent = it }
        }
        listener?.invoke(out)
        return true
    }

    /**
     * Only clears active. The intent stays current, so later emits for it are still accepted.
     */
    @Synchronized fun finished(intent: HostIntent) { if (currentIntent == intent) active = false }

    @Synchronized fun isCurrent(intent: HostIntent): Boolean = currentIntent == intent

    private val journal = ArrayDeque<Map<String, Any?>>()
    private var journalSeq = 0L
    const val JOURNAL_MAX = 100
    const val JOURNAL_FAILED_PER_RUN = 16

    @Synchronized
    fun journalAdd(entry: Map<String, Any?>) {
        journalSeq += 1
        val record = LinkedHashMap<String, Any?>()
        record["hostEpoch"] = hostEpoch
        record["seq"] = journalSeq
        entry.forEach { (k, v) -> if (v != null) record[k] = v }
        journal.addLast(record)
        // Keeps the newest JOURNAL_MAX records. The 101st add drops the oldest.
        while (journal.size > JOURNAL_MAX) journal.removeFirst()
    }

    @Synchronized
    fun journalRead(params: Any?): Map<String, Any?> {
        val all = journal.toList()
        return select(all, hostEpoch, params)
    }

    /** Returns up to `limit` entries that follow the `cursor` intent given in [params]. */
    fun select(all: List<Map<String, Any?>>, hostEpoch: String, params: Any?): Map<String, Any?> {
        val p = params as? Map<*, *>
        val limit = (Wire.INSTANCE.int_(p?.get("limit"), 1L, 100L) ?: 100L).toInt()
        val cursor = HostIntent.fromMap(p?.get("cursor"))
        // Wire.MAX_INT is the largest integer a JSON number holds exactly
        val seqOf = { e: Map<String, Any?> -> Wire.INSTANCE.int_(e["seq"], 0L, Wire.MAX_INT) ?: -1L }
        val after = if (cursor == null) all else {
            val idx = all.indexOfFirst { it["hostEpoch"] == cursor.hostEpoch && seqOf(it) == cursor.seq }
            if (idx >= 0) all.drop(idx + 1)
            else all.filter { it["hostEpoch"] != cursor.hostEpoch || seqOf(it) > cursor.seq }
        }
        return mutableMapOf<String, Any?>(
            "hostEpoch" to hostEpoch,
            "entries" to after.take(limit),
            "more" to (after.size > limit),
        )
    }

    @Synchronized
    fun stop(): Map<String, Any?> {
        // Issues a fresh intent and clears the run, so a walk still holding the old intent can no
        // longer emit.
        val i = nextIntent()
        currentIntent = i; currentPlanId = null; active = false; eventSeq = 0L; lastEvent = null; currentRun = null
        return mapOf("stopped" to mapOf("intent" to i.toMap()))
    }

    @Synchronized
    fun resetForTest() {
        // hostEpoch is not reset, so intents from before the reset keep the same epoch.
        intentSeq = 0L; currentIntent = null; currentPlanId = null
        active = false; eventSeq = 0L; lastEvent = null; currentRun = null
        journal.clear(); journalSeq = 0L; listener = null
    }
}
