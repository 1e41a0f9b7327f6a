/*
 * What AnalyticsClient.sendAnalytics answers: the HTTP status, the response body as read (capped
 * by the client) and the server's retry-after in milliseconds, or null when it sent none. Written
 * from its callers.
 */
package L2

class AnalyticsResult(val status: Int, val body: ByteArray?, val retryAfterMillis: Long?)
