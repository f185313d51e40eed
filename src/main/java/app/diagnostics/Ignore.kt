package app.diagnostics

/** The state change is not published. */
object Ignore
