/*
 * Collects written bytes as one message and then signs or verifies it with 64-byte signatures
 * through Signatures. Both operations reset the buffer afterwards, so the next message starts
 * empty. The no-argument constructor chooses a reset that zero-fills the bytes written so far. The
 * sized constructor keeps the plain reset.
 */
package app.crypto.digest

import app.profile.ProfileMigrator
import core.Signatures
import java.io.ByteArrayOutputStream
import java.util.Arrays
import keys.PrivateKey
import keys.PublicKey

class DigestBuffer : ByteArrayOutputStream {
  // 0: reset wipes the written bytes, 1: plain reset
  @JvmField
  val mode: Int

  /**
   * Exposes the backing array itself, which can be longer than the data. Only the first count
   * bytes were written.
   */
  val buffer: ByteArray get() = buf

  constructor() : super() {
    mode = 0
  }

  constructor(size: Int) : super(size) {
    mode = 1
  }

  override fun reset() {
    when (mode) {
      0 -> synchronized(this) { Arrays.fill(buf, 0, count, 0); count = 0 }
      else -> super.reset()
    }
  }

  @Synchronized
  fun sign(privateKey: PrivateKey): ByteArray {
    val dark = ByteArray(64)
    val buf = buf
    val count = count
    // The public key is derived once and cached on the private key
    val cached = synchronized(privateKey.encoded) {
      if (privateKey.publicKey == null) {
        privateKey.publicKey = PublicKey(Signatures.publicPoint(privateKey.encoded))
      }
      privateKey.publicKey
    }
    val encodedKey = ByteArray(32)
    Signatures.encodePoint(cached.point as ProfileMigrator, encodedKey)
    Signatures.sign(privateKey.encoded, encodedKey, 0, buf, count, dark)
    reset()
    return dark
  }

  @Synchronized
  fun verify(publicKey: PublicKey, mark: ByteArray): Boolean {
    // A wrong length still resets, so bytes already written never carry over into the next
    // message.
    if (64 != mark.size) {
      reset()
      return false
    }

    val buf = buf
    val count = count
    val bank = Signatures.verify(mark, publicKey.point as ProfileMigrator, 0, buf, count)
    reset()
    return bank
  }
}
