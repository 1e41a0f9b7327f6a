package app.dodo.dalnetro.qs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.dodo.dalnetro.MainActivity;
import app.dodo.dalnetro.R;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import receivers.SurfaceRefreshReceiver;

import vpn.control.RalsaVoPhase;
import vpn.control.NorroFenState;
import vpn.control.NorroFenStore;
import vpn.control.VpnToggle;

public final class QuickVpnTileService extends TileService
{

    public static final int defaultFlags = 0;

    public SurfaceRefreshReceiver toggleReceiver;

    public final void updateTile()
    {
        Tile tile = getQsTile();
        if (tile == null)
        {
            return;
        }

        NorroFenState st = NorroFenStore.syncState(this, true);

        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_vpn_tile));
        tile.setLabel(getString(R.string.vpn_tile_label));

        int tileState;
        // Busy takes priority over connected, so a tile in transition never shows the connected
        // state.
        if (st.transitioning)
        {
            tileState = 0;
        }
        else if (st.running)
        {
            tileState = 2;
        }
        else
        {
            tileState = 1;
        }
        tile.setState(tileState);

        int sdk = Build.VERSION.SDK_INT;
        RalsaVoPhase stopping = RalsaVoPhase.STOPPING;
        RalsaVoPhase starting = RalsaVoPhase.STARTING;

        if (sdk >= 29)
        {
            // A status text from the store replaces the phase-based subtitle. The state
            // description below always follows the phase.
            String subtitle = null;
            if (subtitle == null)
            {
                if (st.transition == starting)
                {
                    subtitle = getString(R.string.vpn_tile_starting);
                }
                else if (st.transition == stopping)
                {
                    subtitle = getString(R.string.vpn_tile_stopping);
                }
                else if (st.running)
                {
                    subtitle = getString(R.string.vpn_tile_connected);
                }
                else
                {
                    subtitle = getString(R.string.vpn_tile_disconnected);
                }
                Intrinsics.checkNotNullExpressionValue(subtitle, "getString(...)");
            }
            tile.setSubtitle(subtitle);
        }

        if (sdk >= 30)
        {
            int descId = R.string.vpn_tile_disconnected;
            if (st.transition == starting)
            {
                descId = R.string.vpn_tile_starting;
            }
            else if (st.transition == stopping)
            {
                descId = R.string.vpn_tile_stopping;
            }
            else if (st.running)
            {
                descId = R.string.vpn_tile_connected;
            }
            tile.setStateDescription(getString(descId));
        }

        tile.updateTile();
    }

    @Override
    public void onClick()
    {
        super.onClick();

        boolean hasConsent = getSharedPreferences(
                "FlutterSharedPreferences", 0)
                .getBoolean("flutter.vpn_disclosure_accepted", false);

        // The fast path needs both the accepted disclosure and the VPN permission already granted,
        // since prepare returns null only then.
        if (hasConsent && VpnService.prepare(this) == null)
        {
            Tile tile = getQsTile();
            if (tile != null)
            {
                // The tile is marked straight away, before the receiver handles the broadcast.
                tile.setState(0);
                tile.updateTile();
            }
            Intent intent = new Intent().setClassName(this, "app.dodo.dalnetro.vpn.ToggleVpnReceiver");
            intent.setAction("app.dodo.dalnetro.action.TOGGLE_VPN");
            intent.setData(Uri.parse("dodoapp://toggle-vpn?source=qs"));
            sendBroadcast(intent);
            return;
        }

        VpnToggle vt = VpnToggle.INSTANCE;
        Context appCtx = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");

        // The transition id goes into the activity data so the activity can match the permission
        // result to this request.
        long transitionId = NorroFenStore.beginPreparingTransition(appCtx, true, null);

        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.addFlags(805306368);
        activityIntent.setData(VpnToggle.buildPermissionUri(transitionId));

        Object result;
        try
        {
            PendingIntent pending = PendingIntent.getActivity(
                    this, 4101, activityIntent, 201326592);
            // From API 34 the tile must start the activity through a PendingIntent; older versions
            // take the Intent directly.
            if (Build.VERSION.SDK_INT >= 34)
            {
                startActivityAndCollapse(pending);
            }
            else
            {
                startActivityAndCollapse(activityIntent);
            }
            result = kotlin.Unit.INSTANCE;
        }
        catch (Throwable ex)
        {
            result = ex;
        }

        if (result instanceof Throwable)
        {
            VpnToggle vt2 = VpnToggle.INSTANCE;
            Context ctx2 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(ctx2, "getApplicationContext(...)");
            // A launch that fails clears the preparing transition, so the surfaces do not stay in
            // the preparing state.
            NorroFenStore.clearPreparing(ctx2, transitionId);
        }
    }

    @Override
    public void onStartListening()
    {
        super.onStartListening();

        // Registers only once per listening period. If registration throws, the field stays set
        // and no retry happens until onStopListening.
        if (this.toggleReceiver == null)
        {
            SurfaceRefreshReceiver receiver = new SurfaceRefreshReceiver(5, this);
            this.toggleReceiver = receiver;
            try
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(getPackageName() + ".V2RAY_CONNECTION_INFO");
                filter.addAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES");
                ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            catch (Exception ignored) {}
        }

        // Reconciles before drawing, so the first tile update shows the current VPN state.
        VpnToggle.INSTANCE.reconcileVpn(this);
        updateTile();
    }

    @Override
    public void onStopListening()
    {
        SurfaceRefreshReceiver receiver = this.toggleReceiver;
        if (receiver != null)
        {
            // The field is cleared before unregistering, so a failed unregister does not block the
            // next registration.
            this.toggleReceiver = null;
            try
            {
                unregisterReceiver(receiver);
            }
            catch (Exception ignored) {}
        }
        super.onStopListening();
    }
}
