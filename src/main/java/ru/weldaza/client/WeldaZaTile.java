/*
 * The quick settings tile: shows whether the VPN is on and toggles it. When a subscription or the
 * VPN consent is still missing it opens TvActivity with a one-time TileRequest token instead, and
 * that screen connects once it has consumed the token.
 */
package ru.weldaza.client;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class WeldaZaTile extends TileService {
    /**
     * Asks the system to call onStartListening, which redraws the tile. Any RuntimeException from
     * the request is swallowed, so callers can use this at any moment.
     */
    static void refresh(Context context) {
        try { TileService.requestListeningState(context, new ComponentName(context, WeldaZaTile.class)); }
        catch (RuntimeException ignored) {}
    }

    @Override public void onStartListening() { render(); }

    @Override public void onClick() {
        // There are three branches. A wanted connection is turned off. A missing token or missing
        // VPN consent (prepare gives an intent) sends the user to TvActivity with a fresh
        // TileRequest token. Otherwise the service is started with a ticket from prepareStart.
        if (WeldaZaService.wanted()) WeldaZaService.disconnect(this);
        else if (Vault.load(this).isEmpty() || VpnService.prepare(this) != null) {
            Intent open = new Intent(this, TvActivity.class).putExtra("tileRequest", TileRequest.issue(this))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 34 the collapse call takes a PendingIntent. FLAG_UPDATE_CURRENT with
            // request code 3 makes the newest token replace the extras of an earlier pending
            // intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(PendingIntent.getActivity(this, 3, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            else startActivityAndCollapse(open);
        } else {
            Intent start = new Intent(this, WeldaZaService.class).setAction("start").putExtra("ticket", WeldaZaService.prepareStart(this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(start); else startService(start);
        }
        // render runs at once and shows the status as it stands, which may still change while the
        // service works.
        render();
    }

    private void render() {
        Tile tile = getQsTile();
        if (tile == null) return;
        String status = WeldaZaService.status;
        // Every status other than "idle", including one still connecting, draws the tile as
        // active.
        tile.setState("idle".equals(status) ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        tile.setLabel("WR VPN");
        // From API 29 the subtitle shows the connected server's name, "Выключен" when idle, or
        // "Подключение…" for any other status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle("connected".equals(status) ? WeldaZaService.activeName : "idle".equals(status) ? "Выключен" : "Подключение…");
        tile.updateTile();
    }
}
