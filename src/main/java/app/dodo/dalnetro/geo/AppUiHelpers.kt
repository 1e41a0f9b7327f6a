/*
 * Page parts of the about/privacy/settings pages (label-value rows, spacers, a titled section, an
 * icon list item), the clipboard/play/close icons, and two helpers: the MIME type the image
 * picker asks for, and a drawable drawn into a bitmap of a given size (app icons).
 */
package app.dodo.dalnetro.geo

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import app.dodo.dalnetro.ui.SettingsRow
import app.dodo.dalnetro.ui.ThemeColors

object AppUiHelpers {
    /** A label on the left and its value on the right (version, developer). */
    @Composable
    @JvmStatic
    fun LabeledRow(label: String, value: String) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), color = ThemeColors.getTextColor(), fontSize = 14.sp)
            Text(value, color = ThemeColors.getBackgroundColor(), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }

    /** The gap between the rows of a section. */
    @Composable
    @JvmStatic
    fun SectionSpacer() {
        Spacer(Modifier.height(8.dp))
    }

    /** A section title over its paragraphs. */
    @Composable
    @JvmStatic
    fun ParagraphList(title: String, content: @Composable ColumnScope.() -> Unit) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text(title, color = ThemeColors.getBackgroundColor(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            content()
        }
    }

    /** A settings entry with an icon, title and subtitle; the whole row opens it. */
    @Composable
    @JvmStatic
    fun IconListItem(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) =
        SettingsRow(icon = icon, title = title, subtitle = subtitle, onClick = onClick)

    @JvmStatic fun clipboardIcon(): ImageVector = Icons.Rounded.ContentPaste
    @JvmStatic fun getPlayIcon(): ImageVector = Icons.Rounded.PlayArrow
    @JvmStatic fun getCloseIcon(): ImageVector = Icons.Rounded.Close

    /** The MIME type a picker request asks for: images, videos, the single type named, or null for images and videos. */
    @JvmStatic
    fun imageMimeType(type: PickVisualMedia.VisualMediaType): String? = when (type) {
        is PickVisualMedia.ImageOnly -> "image/*"
        is PickVisualMedia.VideoOnly -> "video/*"
        is PickVisualMedia.SingleMimeType -> type.mimeType
        is PickVisualMedia.ImageAndVideo -> null
        else -> null
    }

    /** The drawable drawn into a width x height bitmap. */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap = drawable.toBitmap(width, height)
}
