/*
 * Runs one blocking PackageManager query, filters the results, and turns each remaining entry into
 * an InstalledApp with a label and a bitmap icon, sorted by LanguageNameComparator.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.asImageBitmap
import app.dodo.dalnetro.geo.AppUiHelpers

/**
 * Loads the installed applications for the app picker, leaving out this app. System apps are only
 * listed on TV, and only when they have a leanback launch intent. A label or icon that cannot be
 * read falls back to the package name or no icon.
 */
fun loadInstalledApps(activity: Context, tv: Boolean): List<InstalledApp> {
    val pm = activity.packageManager
    val ownPackage = activity.packageName
    val density = activity.resources.displayMetrics.density
    // Icons are drawn as 28 dp squares converted to pixels and truncated, so at density 2.75 each
    // icon is 77 px.
    val iconPx = (28 * density).toInt()

    return pm.getInstalledApplications(
        PackageManager.GET_META_DATA,
    ).filter { app ->
        if (app.packageName == ownPackage) return@filter false
        val isSystem = app.flags and ApplicationInfo.FLAG_SYSTEM != 0
        if (!isSystem) return@filter true
        if (!tv) return@filter false
        // A lookup that throws counts as having no leanback intent, so that system app is dropped
        // instead of the whole list failing.
        runCatching {
            pm.getLeanbackLaunchIntentForPackage(app.packageName) != null
        }.getOrDefault(false)
    }.map { app ->
        val label = runCatching { pm.getApplicationLabel(app).toString() }.getOrDefault(app.packageName)
        val icon = runCatching {
            AppUiHelpers.drawableToBitmap(pm.getApplicationIcon(app), iconPx, iconPx).asImageBitmap()
        }.getOrNull()
        InstalledApp(app.packageName, label, icon)
    }.sortedWith(LanguageNameComparator())
}
