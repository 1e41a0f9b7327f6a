/*
 * Holds the LAN sharing proxy settings and derives updated copies, generating credentials with
 * SecureRandom once a password becomes required.
 */
package app.network

import java.security.SecureRandom

internal data class LanSharingSettings(
    @JvmField val enabled: Boolean = false,
    @JvmField val port: Int = 10808,
    @JvmField val requiresPassword: Boolean = false,
    @JvmField val user: String = "",
    @JvmField val password: String = "",
) {
    // Fills in a missing user and password once a password is required.
    fun withChanges(enabled: Boolean? = null, requiresPassword: Boolean? = null): LanSharingSettings {
        // Null arguments keep the current values, and the port is always carried over unchanged.
        val nextRequiresPassword = requiresPassword ?: this.requiresPassword
        val nextUser = if (user.isEmpty() && nextRequiresPassword) "dodo" else user
        // Existing credentials are never replaced, even when the password requirement is turned
        // off. From the defaults, requiring a password gives user dodo and an 8-character random
        // password.
        val nextPassword = if (password.isEmpty() && nextRequiresPassword) randomCredential(8) else password
        return LanSharingSettings(enabled ?: this.enabled, port, nextRequiresPassword, nextUser, nextPassword)
    }

    companion object {
        @JvmField val credentialGenerator = SecureRandom()

        fun randomCredential(length: Int): String {
            // Each character is drawn uniformly from these 62 letters and digits.
            val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            return buildString(length) {
                repeat(length) { append(alphabet[credentialGenerator.nextInt(alphabet.length)]) }
            }
        }
    }
}
