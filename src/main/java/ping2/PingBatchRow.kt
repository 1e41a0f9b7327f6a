package ping2

/** Probe result of one tag. */
data class PingBatchRow(
    val tag: String,
    val latencyMs: Int?,
    val failure: String?
)
