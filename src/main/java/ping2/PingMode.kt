/*
 * The ping modes of the ping settings, in the order PingSupport.pingMethod reads by ordinal:
 * smart (batched proxy checks), TCP connect, the proxy latency as HTTP, GET or HEAD to the test
 * URL, and ICMP through the system ping binary.
 */
package ping2

enum class PingMode {
    SMART, TCP, HTTP, HTTP_GET, HTTP_HEAD, ICMP;

    /** The stored form of the mode: its name in lower case. */
    fun rawValue(): String = name.lowercase()

    companion object {
        fun fromRaw(raw: String?): PingMode? = entries.firstOrNull { it.rawValue() == raw }
    }
}
