/*
 * Forwards broadcasts carrying the update-status action to AppUpdates and ignores any other
 * action.
 */
package ru.weldaza.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("ru.weldaza.UPDATE_STATUS".equals(intent.getAction())) {
            AppUpdates.get(context).result(intent);
        }
    }
}
