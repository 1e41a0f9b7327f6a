/*
 * Serves as the base for searchers that supply readText, findStarts and findEnds. Building from
 * InputData stores the source in text and uses an FcmMessageHelper as buffer. The no-argument
 * constructor leaves text null and uses a two-int array, which pairOrNull needs, because it casts
 * buffer to IntArray.
 */
package app.text.search

import app.dodo.fcm.FcmMessageHelper
import decode.FormatFailureException
import decode.MissingDataException
import input.InputData

abstract class Finder {

  @JvmField
  val buffer: Any

  @JvmField
  var text: Any?

  constructor(source: InputData) {
    text = source
    buffer = FcmMessageHelper(source)
  }

  constructor() {
    text = null
    buffer = IntArray(2)
  }

  @Throws(FormatFailureException::class, MissingDataException::class)
  abstract fun readText(): String

  fun requireText(): String {
    val current = text as String?
    if (current == null) {
      throw UninitializedPropertyAccessException("lateinit property text has not been initialized")
    }
    return current
  }

  // Writes a non-empty range into the shared buffer, or returns null for an invalid one
  fun pairOrNull(start: Int, end: Int): IntArray? {
    // Returns the same array on every call, so a range must be copied before the next call. For
    // example, 3 and 7 give [3, 7], while 5 and 5 give null.
    if (start >= 0 && end >= 0 && start != end) {
      val range = buffer as IntArray
      range[0] = start
      range[1] = end
      return range
    }
    return null
  }

  abstract fun findStarts(startFrom: Int): IntArray?

  abstract fun findEnds(startFrom: Int): IntArray?
}
