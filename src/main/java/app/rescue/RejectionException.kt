/*
 * Exception carrying an envelope rejection, using the rejection's name as its message.
 */
package app.rescue

class RejectionException(
    private val rejection: EnvelopeError,
) : Exception(rejection.name)
