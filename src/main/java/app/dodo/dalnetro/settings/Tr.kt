/*
 * The language the activity's texts follow: the stored choice (LanguageSettings), else the
 * device's. The status loop picks its failover texts by it.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import java.util.Locale

fun Context.tr(): Locale = Locale(LanguageSettings.getCurrentOption(this).languageCode)
