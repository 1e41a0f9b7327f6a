/*
 * A provider's public content or branding failed a check; code names the check
 * ("provider_invalid_branding", "provider_invalid_story", "provider_invalid_media").
 */
package app.layout

class ProviderException(val code: String, val status: Int) : Exception("Provider content: $code")
