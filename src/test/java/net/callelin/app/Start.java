package net.callelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start: Robolectric does the host's part. It starts the stand-in server on stubs/data, opens
 * MainActivity (-Dstart.url= deep link, -Dstart.tv=true for a TV), lets its checks reach the
 * server, adds -Dstart.push="title|body|url" to the server, fires the push alarm once and prints
 * what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        StubServer server = new StubServer(8443, Path.of(System.getProperty("stub.dir")),
                Path.of(System.getProperty("stub.store")));
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.tv"))
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Intent intent = new Intent(app, MainActivity.class);
        String url = System.getProperty("start.url", "");
        if (url.length() > 0) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();

        String push = System.getProperty("start.push", "");
        if (push.length() > 0) {
            String[] p = (push + "||").split("\\|", -1);
            server.send(p[0], p[1], p[2]);
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        if (alarm != null) {
            alarm.operation.send();
            Host.settle();
        }

        WebView web = Host.web(a);
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        System.out.println("registered devices: " + server.devices.keySet());
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            StringBuilder sb = new StringBuilder("dialog:");
            texts(d.getWindow().getDecorView(), sb);
            System.out.println(sb);
        }
        for (Toast t : shadowOf(app).getShownToasts())
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " -> " + shadowOf(n.contentIntent).getSavedIntent().getData());
        server.stop();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
