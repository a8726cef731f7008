/*
 * Restarts the VPN after boot, but only when the boot option and the wanted flag are set,
 * Vault.load returns something non-empty, and VPN consent was already granted. It sends the
 * "restore" action to WeldaZaService.
 */
package ru.weldaza.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    SharedPreferences preferences =
        context.getSharedPreferences("wr", Context.MODE_PRIVATE);
    if (!preferences.getBoolean("boot", false)
        || !preferences.getBoolean("wanted", false)
        || Vault.load(context).isEmpty()
        || VpnService.prepare(context) != null) return;
    try {
      Intent service =
          new Intent(context, WeldaZaService.class).setAction("restore");
      // From Android O on, a service started in the background must be started as a foreground
      // service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
      else context.startService(service);
    } catch (Exception ignored) {
    }
  }
}
