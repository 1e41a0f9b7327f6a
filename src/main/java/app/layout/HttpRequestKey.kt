/*
 * Base of the request keys; KeyHolder defines its equality, hash and text form by its SavedKey.
 */
package app.layout

internal abstract class HttpRequestKey
