/*
 * Turns quota sizes that arrive as text in many shapes into readable strings with binary units,
 * and builds "used / total" labels. Every formatter goes through parseBytes, which tries grouped
 * integers, then plain numbers, then an amount with a unit suffix, and returns 0 when nothing
 * fits.
 */
package app.dodo.dalnetro.home

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Formatting and parsing of byte-size strings for subscription quota.
 */
internal object ByteSizes {

    /**
     * The result uses the largest unit whose value is at least 1, always with a 1024 step:
     * "1572864" gives 1.5 MB and prints "1.50 MB". Text that parses to 0 is returned unchanged.
     */
    fun formatSize(raw: String?): String {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return "0 B"
        val bytes = parseBytes(v)
        return if (bytes > 0) {
            val kb = bytes / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0
            when {
                gb >= 1 -> "${formatTwoDecimals(gb)} GB"
                mb >= 1 -> "${formatTwoDecimals(mb)} MB"
                kb >= 1 -> "${formatTwoDecimals(kb)} KB"
                else -> "$bytes B"
            }
        } else {
            // Input that cannot be parsed, such as a word, is shown as it came, while "0" becomes
            // "0 B".
            if (v == "0") "0 B" else v
        }
    }

    fun formatSizeOrInfinity(raw: String?): String {
        val v = raw?.trim().orEmpty()
        // An empty or zero total is read as no limit and shown as the infinity sign.
        if (v.isEmpty() || v == "0") return "\u221E"
        return formatSize(v)
    }

    fun formatSizeRange(usedRaw: String?, totalRaw: String?): String? {
        val used = usedRaw?.trim().orEmpty()
        val total = totalRaw?.trim().orEmpty()
        // Returns null when both fields are empty or zero, so callers can hide the label. Here
        // "0.0" and "0,0" also count as zero.
        if (!used.isNonZeroQuotaField() && !total.isNonZeroQuotaField()) return null
        return "${formatSize(used)} / ${formatSizeOrInfinity(total)}"
    }

    fun String?.isNonZeroQuotaField(): Boolean {
        val v = this?.trim().orEmpty()
        if (v.isEmpty() || v == "0" || v == "0.0" || v == "0,0") return false
        return true
    }

    /** Parses byte-size strings like "512", "1,024" or "1.5 GB". */
    fun parseBytes(raw: String): Long {
        val clean = raw.trim()
        if (clean.isEmpty() || clean == "0") return 0L
        val nbsp = '\u00A0'
        // All whitespace, including no-break spaces, is removed, so "1 024" becomes "1024".
        val normalized = clean.replace(nbsp, ' ').replace("\\s+".toRegex(), "").lowercase()
        if (normalized.isEmpty()) return 0L
        // Comma thousands groups come first, so "1,024" gives 1024, not the decimal 1.024.
        if (normalized.matches(Regex("^\\d{1,3}(,\\d{3})+$"))) {
            val plain = normalized.replace(",", "").toDoubleOrNull()
            if (plain != null && plain > 0) return plain.roundToLong()
        }
        // A dot followed by exactly three digits counts as a group separator: "1.024" gives 1024.
        if (normalized.matches(Regex("^\\d{1,3}(\\.\\d{3})+$"))) {
            val plain = normalized.replace(".", "").toDoubleOrNull()
            if (plain != null && plain > 0) return plain.roundToLong()
        }
        // Any other number uses a comma as the decimal point and is rounded: "1,5" gives 1.5,
        // which rounds to 2.
        val asPlainNumber = normalized.replace(",", ".").toDoubleOrNull()
        if (asPlainNumber != null && asPlainNumber.isFinite() && asPlainNumber > 0) {
            if (normalized.matches(Regex("^[\\d.,]+$"))) {
                return asPlainNumber.roundToLong()
            }
        }
        // Matched against the trimmed input, so whitespace between amount and unit is allowed.
        val pattern = Regex("^(\\d+(?:[.,]\\d+)?)\\s*(b|kb|mb|gb|tb|pb|kib|mib|gib|tib|pib)$", RegexOption.IGNORE_CASE)
        val match = pattern.find(clean.replace(nbsp, ' ')) ?: return 0L
        val amount = match.groupValues[1].replace(",", ".").toDoubleOrNull() ?: return 0L
        if (!amount.isFinite() || amount <= 0) return 0L
        val mult = unitMultipliers[match.groupValues[2].lowercase()] ?: return 0L
        // "1.5 GB" gives 1.5 × 1073741824 = 1610612736. The decimal-named units use the same
        // factors as the binary ones.
        return (amount * mult).roundToLong()
    }

    val unitMultipliers = mapOf(
        "b" to 1.0,
        "kb" to 1024.0,
        "mb" to 1024.0 * 1024.0,
        "gb" to 1024.0 * 1024.0 * 1024.0,
        "tb" to 1024.0 * 1024.0 * 1024.0 * 1024.0,
        "pb" to 1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0,
        "kib" to 1024.0,
        "mib" to 1024.0 * 1024.0,
        "gib" to 1024.0 * 1024.0 * 1024.0,
        "tib" to 1024.0 * 1024.0 * 1024.0 * 1024.0,
        "pib" to 1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0,
    )

    /**
     * Locale.US keeps the decimal point a dot on every device locale.
     */
    fun formatTwoDecimals(value: Double): String =
        String.format(Locale.US, "%.2f", value)
}
