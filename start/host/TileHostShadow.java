/*
 * The system UI that hosts the quick settings tile: Robolectric has no host for a tile's
 * startActivityAndCollapse(PendingIntent), so the pending intent is simply sent.
 */
package host;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TileService.class)
public class TileHostShadow {
    @Implementation protected void startActivityAndCollapse(PendingIntent intent) throws Exception { intent.send(); }
}
