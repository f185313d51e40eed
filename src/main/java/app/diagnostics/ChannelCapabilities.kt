package app.diagnostics

/** What the channel reports it can do, before the auto plan entries. */
object ChannelCapabilities {
    /** The tuning and transport keys a connect request may carry. */
    val base: List<Any?> = EngineHelpers.tuningKeys
}
