/*
 * Syncs the VPN state through VpnToggle on every widget update request, before AppUiHelpers
 * redraws the quick VPN widgets for the given ids.
 */
package app.dodo.dalnetro.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import vpn.control.VpnToggle
import widgets.WidgetUpdater

class QuickVpnWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Перед перерисовкой виджетов синхронизируем состояние VPN.
        VpnToggle.syncVpnState(context)
        WidgetUpdater.updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        const val ZERO = 0
    }
}
