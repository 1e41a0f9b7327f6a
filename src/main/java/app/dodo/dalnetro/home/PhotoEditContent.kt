/*
 * The avatar sheet's body (HomeComponents.PhotoEditDialog hosts it) and the picture of one avatar
 * (AvatarCircle draws it in its rounded square), written from those two callers: the 17 preset
 * avatars (AvatarResources.AVATAR_IDS) and, once one is stored, the custom photo as a grid of
 * circles to choose from into draft; a row to pick a new photo from the device (onPickPhoto);
 * save hands the chosen id to onSave. The labels are the avatar names of AVATAR_NAMES.
 */
package app.dodo.dalnetro.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PhotoEditContent(
    draft: MutableState<String>,
    hasCustomPhoto: Boolean,
    onSave: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
        val ids = if (hasCustomPhoto) AvatarResources.AVATAR_IDS + "custom_photo" else AvatarResources.AVATAR_IDS
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (id in ids) {
                val label = AvatarResources.AVATAR_NAMES[id] ?: id
                Box(Modifier.semantics { contentDescription = label }.clickable { draft.value = id }) {
                    AvatarCircle(id, draft.value == id)
                }
            }
        }
        TextButton(onClick = onPickPhoto) { Text(stringResource(R.string.home_avatar_pick_photo), color = ThemeColors.contentColor()) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(SettingsComposables.translateText("cancel")) }
            TextButton(onClick = { onSave(draft.value) }) { Text(SettingsComposables.translateText("save")) }
        }
    }
}

// The avatar's picture filling size: the preset's asset or the stored custom photo (label is the
// avatar id AvatarCircle is given).
@Composable
internal fun AvatarContent(label: String, size: Dp) {
    val context = LocalContext.current
    val version = AvatarResources.customPhotoVersion.intValue
    val bitmap = remember(label, version) {
        if (label == "custom_photo") AvatarResources.loadCustomAvatar(context) else AvatarResources.loadAvatar(context, label)
    }
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, Modifier.size(size).fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
