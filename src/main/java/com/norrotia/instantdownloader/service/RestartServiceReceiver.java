package com.norrotia.instantdownloader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Listens for the "start.service" broadcast that ClipboardMonitorService sends when it is
 * destroyed, and starts the service again.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // On Android O and later this needs the service to call startForeground in time. Earlier
        // versions use a plain startService.
        ContextCompat.startForegroundService(context, new Intent(context, ClipboardMonitorService.class));
    }
}
