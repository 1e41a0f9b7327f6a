/*
 * Wraps a raw string error code as a LocalizedError.
 */
package app.subscription

internal class ErrorCodeResult(val code: String) : LocalizedError()
