/*
 * Re-arms push polling whenever this receiver fires, by passing the context to
 * PushService.schedule.
 */
package net.callelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushService.schedule(context);   // idempoten, aman dipanggil saat boot
    }
}
