/*
 * An open IllegalArgumentException subtype that callers can catch on its own.
 */
package app.subscription

/** Thrown for an invalid argument. */
open class InvalidInputException : IllegalArgumentException {
  constructor(message: String) : super(message)
  constructor(message: String, offset: Int) : super(message)
}
