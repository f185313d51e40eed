package app.diagnostics

/** The state change starts the fallback retry. */
object RetryMarker
