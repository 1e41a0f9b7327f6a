/*
 * Wraps a status display state as the section named "status".
 */
package app.layout

data class StatusBlock(val status: StatusDisplayState) : Section("status")
