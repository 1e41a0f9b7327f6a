package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.qs.QuickVpnTileService;

/**
 * Kind 5: registered by the quick settings tile while it listens; any VPN state or surface refresh
 * broadcast redraws the tile.
 */
public final class SurfaceRefreshReceiver extends BroadcastReceiver {
    public final int kind;
    public final QuickVpnTileService tile;

    public SurfaceRefreshReceiver(int kind, QuickVpnTileService tile) {
        this.kind = kind;
        this.tile = tile;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        tile.updateTile();
    }
}
