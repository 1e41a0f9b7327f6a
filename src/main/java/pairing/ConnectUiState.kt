/*
 * Written from its callers (MainActivityCallback kind 11 builds it, BackgroundTask2 modes 6 and 8
 * read it): the outcome of importing a link. connecting is set when the link resolved to a
 * subscription that is now being connected, which is the pairing's success; error is the short key
 * the TV sends back as the reason of a failed import ("device_limit", "expired", "no_servers",
 * "offline", "protected_link", "service_blocked", "other").
 */
package pairing

import app.subscription.ConnectResult
import app.subscription.ErrorCode
import app.subscription.ErrorCodeResult
import app.subscription.LoadFailedResult
import app.subscription.MessageError
import app.subscription.Placeholder
import app.subscription.ResourceError
import app.subscription.Resolved
import app.subscription.SubscriptionError

class ConnectUiState(val connecting: Boolean, val error: String? = null, val subscriptionError: Any? = null) {
    val success: Boolean get() = connecting
    // Nothing in the import reports one still running; the server's own busy flag answers 409
    val inProgress: Boolean get() = false
    val reason: String? get() = error

    companion object {
        // MainActivityCallback kind 11's mapping of a connect result
        @JvmStatic
        fun of(result: ConnectResult): ConnectUiState = when (result) {
            is Resolved -> ConnectUiState(connecting = true)
            Placeholder.EMPTY -> ConnectUiState(connecting = false)
            is SubscriptionError -> {
                val subscriptionError = result.error
                // For a LoadFailedResult, device-limit and expiry codes come first; any
                // other code maps to "no_servers" if noServers is set, else to "offline"
                // if shouldRetry is set, else to "other". An expired result with noServers
                // set still yields "expired".
                val errorKey = when (subscriptionError) {
                    is LoadFailedResult -> when (subscriptionError.failure) {
                        ErrorCode.HWID_LIMIT,
                        ErrorCode.HWID_REQUIRED -> "device_limit"
                        ErrorCode.EXPIRED -> "expired"
                        else -> when {
                            subscriptionError.noServers -> "no_servers"
                            subscriptionError.shouldRetry() -> "offline"
                            else -> "other"
                        }
                    }
                    is ErrorCodeResult -> "protected_link"
                    is ResourceError -> "service_blocked"
                    is MessageError -> "other"
                    else -> "other"
                }
                ConnectUiState(connecting = false, error = errorKey, subscriptionError = subscriptionError)
            }
            else -> ConnectUiState(connecting = false, error = "other")
        }
    }
}
