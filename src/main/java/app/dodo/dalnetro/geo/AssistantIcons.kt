/*
 * The icons of the assistant's reminder card (actions.ReminderCard): its round close button and
 * the accept pill's icon, which shows whether the assistant is enabled.
 */
package app.dodo.dalnetro.geo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.ui.graphics.vector.ImageVector

fun closeIcon(): ImageVector = Icons.Rounded.Close

fun enableDodoIcon(): ImageVector = Icons.Rounded.NotificationsActive

fun disableDodoIcon(): ImageVector = Icons.Rounded.NotificationsOff
