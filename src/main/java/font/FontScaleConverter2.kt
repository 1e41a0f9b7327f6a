/*
 * Converts between sp and dp with two paired tables of equal, nonzero length, passing each value
 * to ProxyLinkCodec.interpolateCurve with the tables in opposite order per direction; equality,
 * hashing and toString compare array contents, not identity.
 */
package font

import app.link.ProxyLinkCodec

class FontScaleConverter2(val fromSpValues: FloatArray, val toDpValues: FloatArray) : FontScaleConverter {

	override fun toSp(dp: Float): Float {
		return ProxyLinkCodec.interpolateCurve(dp, toDpValues, fromSpValues)
	}

	override fun toDp(sp: Float): Float {
		return ProxyLinkCodec.interpolateCurve(sp, fromSpValues, toDpValues)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is FontScaleConverter2) {
			return false
		}
		return fromSpValues.contentEquals(other.fromSpValues) &&
				toDpValues.contentEquals(other.toDpValues)
	}

	override fun hashCode(): Int {
		var result = 31 * fromSpValues.contentHashCode()
		result += toDpValues.contentHashCode()
		return result
	}

	override fun toString(): String {
		return "FontScaleConverter{" +
				"fromSpValues=" + fromSpValues.contentToString() +
				", toDpValues=" + toDpValues.contentToString() +
				"}"
	}

	init {
		// Runs at construction, so mismatched or empty tables throw IllegalArgumentException
		// before either conversion can use them.
		require(!(fromSpValues.size != toDpValues.size || fromSpValues.isEmpty())) { "Array lengths must match and be nonzero" }
	}
}
