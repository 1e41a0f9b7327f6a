/*
 * Thrown by AppLayoutParser for any layout document that breaks one of its rules.
 */
package app.layout

class InvalidLayoutException(message: String) : Exception(message)
