/*
 * Runs the blocking app query on the IO dispatcher and assigns the state only after withContext
 * returns, so readers never see a partial list.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads installed apps off the main thread and stores the result for the list below. */
internal suspend fun loadApps(activity: Context, tv: Boolean, apps: MutableState<List<InstalledApp>>) {
    apps.value = withContext(Dispatchers.IO) { loadInstalledApps(activity, tv) }
}
