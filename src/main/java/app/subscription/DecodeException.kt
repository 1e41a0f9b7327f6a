/*
 * Malformed encoded input (base64, UTF-8, percent escapes, JSON); offset is where it was found.
 */
package app.subscription

class DecodeException(message: String = "Invalid data", val offset: Int = 0) : InvalidInputException(message)
