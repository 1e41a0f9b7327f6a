package app.dodo.dalnetro.qs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import androidx.test.core.app.ApplicationProvider;
import app.dodo.dalnetro.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import vpn.control.NorroFenStore;
import vpn.control.VpnToggle;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = testing.ShadowTileLauncher.class)
public class QuickVpnTileServiceTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = VpnToggle.getPreferences(app);
        prefs.edit().clear().commit();
    }

    @Test
    public void clickWithConsentAndPermissionBroadcastsToggle() {
        prefs.edit().putBoolean("flutter.vpn_disclosure_accepted", true).commit();
        ShadowVpnService.setPrepareResult(null);
        QuickVpnTileService tile = Robolectric.buildService(QuickVpnTileService.class).create().get();
        tile.onClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent toggle = sent.get(sent.size() - 1);
        assertEquals("app.dodo.dalnetro.action.TOGGLE_VPN", toggle.getAction());
        assertEquals("app.dodo.dalnetro.vpn.ToggleVpnReceiver", toggle.getComponent().getClassName());
        assertEquals("dodoapp://toggle-vpn?source=qs", toggle.getDataString());
    }

    @Test
    public void clickWithoutPermissionOpensTheAppWithThePermissionUri() {
        prefs.edit().putBoolean("flutter.vpn_disclosure_accepted", true).commit();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        QuickVpnTileService tile = Robolectric.buildService(QuickVpnTileService.class).create().get();
        tile.onClick();

        long generation = prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("app.dodo.dalnetro.MainActivity", opened.getComponent().getClassName());
        assertEquals(VpnToggle.buildPermissionUri(generation), opened.getData());
        assertTrue(generation > 0L);
        // A preparing start is recorded for the activity to activate.
        assertEquals("starting", prefs.getString("flutter.vpn_surface_transition", null));
        assertEquals("preparing", prefs.getString("flutter.vpn_surface_transition_phase", null));
    }

    @Test
    public void tileShowsDisconnectedWhenNothingRuns() {
        QuickVpnTileService tile = Robolectric.buildService(QuickVpnTileService.class).create().get();
        Tile qs = tile.getQsTile();
        tile.onStartListening();
        assertNotNull(qs);
        assertEquals(Tile.STATE_INACTIVE, qs.getState());
        assertEquals(app.getString(R.string.vpn_tile_disconnected), String.valueOf(qs.getSubtitle()));
        assertTrue(!NorroFenStore.syncState(app, false).running);
    }
}
