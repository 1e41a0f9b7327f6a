/*
 * Runtime exception that carries an integer status alongside its message.
 */
package app.dodo.dalnetro.core

internal class RustXrayCoreException(
    val status: Int,
    message: String,
) : RuntimeException(message)
