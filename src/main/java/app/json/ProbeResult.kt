package app.json

/** In-tunnel probe result. [delayMs] is null on failure (see [failureKind]/[httpStatus]). */
data class ProbeResult(
    val delayMs: Long?,
    val failureKind: Int,
    val httpStatus: Int,
)
