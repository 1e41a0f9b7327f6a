package ping2

/** One batch of tags to probe against a single config. */
data class PingBatchRequest(
    val id: String,
    val configJson: String,
    val tags: ArrayList<String>,
    val testURL: String,
    val timeoutMs: Int,
    val budgetMs: Int,
    val concurrency: Int
)
