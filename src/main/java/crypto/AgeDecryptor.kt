/*
 * Decrypts an age-encrypted subscription body ("age-encryption.org/v1"); throws when it cannot.
 */
package crypto

fun interface AgeDecryptor {
    fun decrypt(data: ByteArray): Any
}
