/*
 * Converts between sp and px through the held FontScaleConverter, reading sp from a packed value
 * and packing the converted float back with the sp unit type.
 */
package app.density

import font.FontScaleConverter
import e3.AppUtils

internal data class DensityWithConverter(
    override val density: Float,
    override val fontScale: Float,
    val converter: FontScaleConverter
) : DensityConverter {
    // 4294967296L is the packed unit type of sp.
    override fun toPx(sp: Long) = if (PackedUnitType.sameType(PackedTextUnit.typeOf(sp), 4294967296L)) {
        converter.convertFromSp(PackedTextUnit.valueOf(sp))
    } else {
        // Any other packed unit type throws IllegalStateException from error().
        error("Only Sp can convert to Px")
    }

    override fun toSp(sp: Float): Long {
        // The converted float is packed with the sp unit type, so toPx accepts the result.
        return AppUtils.packFloatBits(converter.convertToSp(sp), 4294967296L)
    }
}
