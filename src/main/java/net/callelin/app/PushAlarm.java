/*
 * Handles each polling alarm: it arms the next alarm first, then runs the inbox check on a
 * background thread, while goAsync keeps the broadcast alive until finish is called.
 */
package net.callelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        PushService.arm(app);   // rantai alarm berikutnya
        final PendingResult pr = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try { PushService.check(app); } catch (Exception e) {}
                finally { pr.finish(); }
            }
        }).start();
    }
}
