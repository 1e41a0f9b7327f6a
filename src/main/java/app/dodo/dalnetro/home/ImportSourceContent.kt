/*
 * Compose pieces used inside column scopes: the import-source entries of a menu and the subtitle
 * row for one settings file. ImportSourceContent hands onPick and menuExpanded to each SourceItem
 * in the order QR, manual entry, clipboard. GeoFileCardContent reads nested maps out of
 * settingsStatus with safe casts, and the ru flag picks which of two sets of fixed strings is
 * shown.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.geo.ClipboardIcon
import app.dodo.dalnetro.geo.ManualEntryIcon
import app.dodo.dalnetro.geo.SettingsRow
import app.dodo.dalnetro.geo.localized
import app.dodo.dalnetro.settings.GeoFileTrailing
import icons.QrCodeScannerIcon
import java.math.BigDecimal
import java.math.RoundingMode

/** Import-source entries of a dropdown menu; the QR entry only when [showQr] is set. */
@Composable
fun ColumnScope.ImportSourceContent(showQr: Boolean, onPick: (SourceKind) -> Unit, menuExpanded: MutableState<Boolean>) {
    if (showQr) SourceItem(onPick, SourceKind.QR, localized("scan_qr_code"), menuExpanded, QrCodeScannerIcon)
    SourceItem(onPick, SourceKind.MANUAL, localized("enter_manually"), menuExpanded, ManualEntryIcon)
    SourceItem(onPick, SourceKind.CLIPBOARD, localized("clipboard"), menuExpanded, ClipboardIcon)
}

/**
 * Card content for one file listed in the settings manifest: its size in MB and its number of
 * categories, or a "Verifying…" note while the manifest has no entry for [name].
 */
@Composable
fun ColumnScope.GeoFileCardContent(name: String, ru: Boolean, settingsStatus: MutableState<Map<String, Any?>>) {
    val status = settingsStatus.value
    // Each safe cast gives null for a missing key or a value of another type, so any broken level
    // of manifest, files or entry ends in the verifying text.
    val manifest = status["manifest"] as? Map<*, *>
    val files = manifest?.get("files") as? Map<*, *>
    val entry = files?.get(name) as? Map<*, *>
    val subtitle = if (entry == null) {
        if (ru) "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u2026" else "Verifying\u2026"
    } else {
        // A missing size or tags list counts as 0. For example, 1,572,864 bytes divided by
        // 1,048,576 gives 1.5, and with 12 tags the subtitle reads "1.5 MB · 12 categories".
        val size = (entry["size"] as? Number)?.toDouble() ?: 0.0
        val categories = (entry["tags"] as? List<*>)?.size ?: 0
        BigDecimal(size / 1048576).setScale(1, RoundingMode.HALF_UP).toPlainString() +
            " MB \u00b7 " + categories + " " +
            (if (ru) "\u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0439" else "categories")
    }
    // The trailing slot gets the same name and settingsStatus, so it reads the same state as the
    // subtitle.
    SettingsRow(name, subtitle, trailing = { GeoFileTrailing(name, settingsStatus) })
}
