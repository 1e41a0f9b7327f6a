package widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.dodo.dalnetro.R;
import vpn.control.NorroFenState;
import vpn.control.NorroFenStore;
import vpn.control.RalsaVoPhase;

/**
 * Draws the quick VPN widgets from the stored surface state (connecting, disconnecting, connected
 * with the server name, disconnected); a tap sends TOGGLE_VPN to ToggleVpnReceiver.
 */
public final class WidgetUpdater {
    private WidgetUpdater() {}

    public static void updateWidgets(Context context, AppWidgetManager manager, int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        NorroFenState state = NorroFenStore.syncState(context, false);
        int text;
        if (state.transitioning && state.transition == RalsaVoPhase.STARTING) {
            text = R.string.vpn_tile_starting;
        } else if (state.transitioning && state.transition == RalsaVoPhase.STOPPING) {
            text = R.string.vpn_tile_stopping;
        } else if (state.running) {
            text = R.string.vpn_tile_connected;
        } else {
            text = R.string.vpn_tile_disconnected;
        }
        Intent toggle = new Intent("app.dodo.dalnetro.action.TOGGLE_VPN")
                .setClassName(context, "app.dodo.dalnetro.vpn.ToggleVpnReceiver");
        PendingIntent click = PendingIntent.getBroadcast(context, 4102, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_vpn_widget);
            views.setTextViewText(R.id.quick_vpn_widget_state, context.getString(text));
            views.setTextViewText(R.id.quick_vpn_widget_server,
                    state.running && state.serverName != null ? state.serverName
                            : state.running ? "" : context.getString(R.string.vpn_widget_tap_to_connect));
            views.setOnClickPendingIntent(R.id.quick_vpn_widget_root, click);
            manager.updateAppWidget(id, views);
        }
    }
}
