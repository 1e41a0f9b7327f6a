package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTileService;

/** Robolectric's TileService plus the API 34 startActivityAndCollapse(PendingIntent): the activity is started. */
@Implements(TileService.class)
public class ShadowTileLauncher extends ShadowTileService {
    @RealObject
    TileService self;

    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        self.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
