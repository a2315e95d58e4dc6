package net.callelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The push jobs: registering, polling the inbox and scheduling, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After public void settle() { Host.settle(); }

    private List<Notification> posted() { return shadowOf(nm).getAllNotifications(); }

    @Test public void registerSendsDeviceAndStartsCursorAtLatest() throws Exception {
        long latest = Host.server().send("old", "old", "/");
        assertTrue(PushService.register(app));
        String id = Host.prefs().getString("device_id", "");
        assertEquals("1", Host.server.devices.get(id));
        assertEquals(latest, Host.prefs().getLong("last_id", -1));

        Host.server.send("new", "new", "/");
        Host.prefs().edit().putBoolean("registered", false).apply();
        assertTrue(PushService.register(app));
        assertEquals(latest, Host.prefs().getLong("last_id", -1));
    }

    @Test public void checkPostsAtMostFiveNewItemsAndAdvancesCursor() throws Exception {
        Host.server();
        PushService.register(app);
        long first = Host.server.send("Film baru", "Tonton", "/film/a");
        for (int i = 0; i < 6; i++) Host.server.send("Lagi " + i, "", "");
        PushService.check(app);
        assertEquals(5, posted().size());
        Notification n = shadowOf(nm).getNotification((int) first);
        assertEquals("Film baru", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("news", n.getChannelId());
        assertNotNull(n.getSmallIcon().loadDrawable(app));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://localhost/film/a", tap.getDataString());
        assertEquals(first + 6, Host.prefs().getLong("last_id", 0));

        long next = Host.server.send("Baru", "", "");
        PushService.check(app);
        assertEquals(5, posted().size());
        Host.prefs().edit().putLong("last_check", 0).apply();
        PushService.check(app);
        assertEquals(6, posted().size());
        assertNotNull(shadowOf(nm).getNotification((int) next));
    }

    @Test public void resolveJoinsItemUrlsToTheSite() {
        String[][] cases = {
                { null, "https://localhost:8443/" }, { " ", "https://localhost:8443/" },
                { "//cdn.localhost/a", "https://cdn.localhost/a" }, { "/film/a", "https://localhost/film/a" },
                { "HTTP://x.localhost/b", "HTTP://x.localhost/b" }, { "film/a", "https://localhost/film/a" },
                { "javascript:alert(1)", "https://localhost:8443/" } };
        for (String[] c : cases) assertEquals(c[0], c[1], PushService.resolve(app, c[0]));
    }

    @Test public void scheduleArmsAlarmAndJobWhichBothCheck() throws Exception {
        Host.server();
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = js.getPendingJob(PushService.JOB_ID);
        assertTrue(job.isPersisted());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(5 * 60 * 1000L, job.getFlexMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + PushService.ALARM_EVERY_MS, alarm.getTriggerAtMs());
        PushService.schedule(app);
        assertSame(job, js.getPendingJob(PushService.JOB_ID));

        PushService.register(app);
        Host.server.send("Alarm", "", "");
        alarm.operation.send();
        assertTrue(Host.await(() -> posted().size() == 1));
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        Host.server.send("Job", "", "");
        Host.prefs().edit().putLong("last_check", 0).apply();
        assertTrue(Robolectric.setupService(PushService.class).onStartJob(null));
        assertTrue(Host.await(() -> posted().size() == 2));
    }
}
