package ping2

import app.subscription.PingWishes

/// A target to ping
data class PingTarget(
    val id: String,
    /// Target link
    val link: String,
    /// Raw provider config, if any
    val providerRuntimeConfig: String?,
    /// Whether the probe needs the full runtime
    val requiresFullRuntime: Boolean,
    val wishes: PingWishes?,
    /// Whether the target has its own routing
    val ownRouting: Boolean
)
