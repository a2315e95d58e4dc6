/*
 * Polls a push server for new inbox items and turns them into notifications that open a site URL
 * in MainActivity. Two triggers call check: a chained 20-minute wake-up alarm set by arm, and a
 * persisted 15-minute periodic job set by schedule, which runs check on a worker thread. check
 * throttles itself, registers the device once, then asks for items newer than the stored last_id.
 * The "push" preferences tie register, unregister and check together, and unregister clears them
 * all.
 */
package net.callelin.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends JobService {

    /**
     * JOB_ID + 1 is reused in arm as the request code of the alarm PendingIntent.
     */
    static final int JOB_ID = 4711;
    static final String PREFS = "push";            // last_check, last_id, device_id, registered
    private static final String CHANNEL = "news";

    // ================= Jadwal alarm (AlarmManager) =================
    // Alarm tiap 20 menit; throttle 'check' (last_check >= 5 mnt) membatasi request nyata.
    // Setelah reboot, alarm dipasang ulang lewat BootReceiver.
    static final long ALARM_EVERY_MS = 20 * 60 * 1000L;

    /**
     * Because the PendingIntent has a fixed request code and target, each call replaces the
     * pending alarm instead of adding another. PushAlarm calls this on every firing to keep the
     * chain going.
     */
    static void arm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(c, JOB_ID + 1,
                new Intent(c, PushAlarm.class), flags);
        // Elapsed realtime counts time asleep and ignores wall-clock changes, so the trigger stays
        // 20 minutes ahead.
        long trigger = SystemClock.elapsedRealtime() + ALARM_EVERY_MS;
        try {
            // From API 23 setAndAllowWhileIdle lets the alarm fire during Doze. Exceptions are
            // swallowed so schedule still goes on to the job path.
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
            }
        } catch (Exception e) {}
    }

    // ---- jadwal periodik ~15 mnt, idempoten (JobScheduler)
    static void schedule(Context c) {
        arm(c);   // alarm = jalur utama

        // JobScheduler = jalur tambahan; kalau gagal dijadwalkan, cukup diabaikan.
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Skips scheduling if the job is already pending, so repeated calls do not reset its
        // period.
        boolean exists = false;
        if (Build.VERSION.SDK_INT >= 24) {
            exists = (js.getPendingJob(JOB_ID) != null);
        } else {                                      // pra-N: cek manual
            for (JobInfo ji : js.getAllPendingJobs()) {
                if (ji.getId() == JOB_ID) { exists = true; break; }
            }
        }
        if (exists) return;
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(c, PushService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24+ the 5-minute flex lets the system run the job anywhere in the last 5
            // minutes of each 15-minute period.
            b.setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L);
        } else {
            b.setPeriodic(15 * 60 * 1000L);
        }
        try { js.schedule(b.build()); } catch (Exception e) {}
    }

    // ---- device id unik (prefs = sumber kebenaran)
    static String deviceId(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        String id = p.getString("device_id", null);
        // A missing id, or one shorter than 8 characters, is replaced by a random UUID. registered
        // is reset to false so the next register call announces the new id.
        if (id == null || id.length() < 8) {
            id = UUID.randomUUID().toString();
            p.edit().putString("device_id", id).putBoolean("registered", false).apply();
        }
        return id;
    }

    private static String base(Context c) {
        String b = c.getString(R.string.push_base);
        // Strips one trailing slash so appended paths such as /register do not produce a double
        // slash.
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }
    private static int appVersion(Context c) {
        // Falls back to 0 if the package lookup fails.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    // ---- register sekali, hasilnya disimpan di prefs
    static boolean register(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Returns early once registered is true, so the network is used only until the first
        // successful reply or until deviceId resets the flag.
        if (p.getBoolean("registered", false)) return true;
        try {
            String body = "device_id=" + URLEncoder.encode(deviceId(c), "UTF-8")
                    + "&app_version=" + appVersion(c);
            // Any network, status or JSON failure lands in the catch and returns false, which
            // leaves registered false for a later retry.
            JSONObject r = new JSONObject(http(base(c) + "/register", body));
            if (r.optBoolean("ok", false)) {
                long latest = r.optLong("latest_id", 0);
                SharedPreferences.Editor e = p.edit().putBoolean("registered", true);
                // instal awal: JANGAN banjiri notif lama -> anggap semua sudah diketahui
                if (p.getLong("last_id", -1) < 0) e.putLong("last_id", latest);
                e.apply();
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    // ---- unregister (lepas perangkat dari server)
    static boolean unregister(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            String body = "device_id=" + URLEncoder.encode(deviceId(c), "UTF-8");
            // A non-200 reply makes http throw, so the method returns false and local state is
            // left as it was.
            http(base(c) + "/unregister", body);   // anggap sukses kalau tidak error
        } catch (Exception e) { return false; }
        // bersihkan state lokal supaya bersih kalau nanti register ulang
        p.edit().clear().apply();
        return true;
    }

    // ---- inti: cek inbox lalu tampilkan notif. Throttled 5 mnt. Dipakai job & alarm.
    static void check(Context c) throws Exception {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);

        // throttle: lewati kalau server sudah di-hit dalam 5 mnt terakhir (kecuali jam mundur)
        long now = System.currentTimeMillis();
        // Returns early when last_check is under 5 minutes old. The second test lets the call
        // through if the clock moved backwards. For example, with last_check 1,000,000 ms, a now
        // of 1,120,000 returns early, while a now of 900,000 proceeds.
        if (now - p.getLong("last_check", 0) < 5 * 60 * 1000L && now >= p.getLong("last_check", 0)) return;
        // The timestamp is written before any network work, so a failed attempt still counts
        // toward the throttle.
        p.edit().putLong("last_check", now).apply();

        if (!register(c)) return;   // gagal daftar -> coba lagi jadwal berikutnya

        long lastId = p.getLong("last_id", 0);
        // A negative cursor, such as the -1 sentinel, is sent as since=0.
        if (lastId < 0) lastId = 0;
        String url = base(c) + "/inbox?device_id=" + URLEncoder.encode(deviceId(c), "UTF-8")
                + "&since=" + lastId;
        JSONObject r = new JSONObject(http(url, null));
        JSONArray items = r.optJSONArray("items");
        long newest = lastId;
        if (items != null) {
            for (int i = 0; i < items.length() && i < 5; i++) {   // maks 5/putaran (anti banjir)
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                long id = it.optLong("id", 0);
                // Items at or below the cursor are skipped. The id, cast to int, is both the
                // notification id and the PendingIntent request code, so each item gets its own
                // notification and tap target.
                if (id <= lastId) continue;
                notify(c, (int) id,
                        it.optString("title", c.getString(R.string.app_name)),
                        it.optString("body", ""),
                        it.optString("url", ""));
                if (id > newest) newest = id;
            }
        }
        // The server's latest_id can move the cursor beyond the items shown in this round. For
        // example, with lastId 10, items 11 to 15 shown and latest_id 20, last_id becomes 20.
        newest = Math.max(newest, r.optLong("latest_id", newest));
        // Writes only when the cursor advances, so last_id never moves backwards.
        if (newest > lastId) p.edit().putLong("last_id", newest).apply();
    }

    // ---- resolusi URL notif -> relatif ditempel ke domain situs
    static String resolve(Context c, String item) {
        // Every fallback path returns this site base.
        String site = MainActivity.siteBase(c);
        if (item == null) return site;
        item = item.trim();
        if (item.length() == 0) return site;
        try {
            android.net.Uri siteU = android.net.Uri.parse(site);
            String origin = siteU.getScheme() + "://" + siteU.getHost();
            if (item.startsWith("//")) return "https:" + item;                  // protocol-relative
            if (item.startsWith("/")) return origin + item;                     // root-relative
            android.net.Uri u = android.net.Uri.parse(item);
            // The scheme is lowercased so that HTTP and HTTPS also pass the absolute check.
            String sc = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (sc.equals("https") || sc.equals("http")) return item;           // absolut
            // Text with no scheme and no leading slash is joined to the origin, so "a/b" becomes
            // origin + "/a/b". Parse failures fall back to the site.
            if (sc.length() == 0) return origin + "/" + item;                   // relatif bebas -> tempel
            // scheme aneh (mailto, javascript, data, intent) -> tolak, pakai situs
            return site;
        } catch (Exception e) { return site; }
    }

    // ---- notifikasi + deep link ke URL situs (dibuka di MainActivity)
    private static void notify(Context c, int notifId, String title, String body, String url) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists only updates its name, so doing it for every
            // notification on API 26+ is harmless.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, c.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(c, CHANNEL);
        } else {
            b = new Notification.Builder(c);
        }

        // intent ke MainActivity dengan data = URL situs
        String safe = resolve(c, url);
        // Only the resolved URL goes into the intent data. NEW_TASK is required because the
        // context here is not an Activity.
        Intent i = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(android.net.Uri.parse(safe))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int pf = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Using notifId as the request code gives each item its own PendingIntent.
        // FLAG_UPDATE_CURRENT only refreshes an existing PendingIntent that matches.
        PendingIntent pi = PendingIntent.getActivity(c, notifId, i, pf);

        b.setSmallIcon(R.drawable.ic_notif)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setAutoCancel(true)
         .setContentIntent(pi);
        // A SecurityException is swallowed so the remaining items in check are still processed.
        try { nm.notify(notifId, b.build()); } catch (SecurityException e) {}
    }

    // ---- HTTP helper (POST bila body != null), hanya menerima 200, maks ~512 KB
    static String http(String u, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(u).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(12000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Accept", "application/json");
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = con.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Any status other than 200 throws, and callers treat that throw as failure.
            int code = con.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n; int total = 0;
            // Reads until end of stream or until the running total reaches 512 KB, then decodes
            // the bytes as UTF-8.
            while ((n = in.read(buf)) > 0 && total < 512 * 1024) { bo.write(buf, 0, n); total += n; }
            in.close();
            return bo.toString("UTF-8");
        } finally { con.disconnect(); }   // tutup koneksi APA PUN hasilnya
    }

    /**
     * Holds the current job's worker. It is volatile so onStopJob, called on the main thread, sees
     * the latest thread.
     */
    private volatile Thread worker;

    // ---- dipanggil sistem saat job jatuh tempo. JANGAN blokir UI; kerja di thread.
    @Override
    public boolean onStartJob(final JobParameters params) {
        // Exceptions from check are swallowed and jobFinished(params, false) always follows, so no
        // retry is requested and the periodic schedule runs the job again.
        worker = new Thread(new Runnable() {
            public void run() {
                try { check(getApplicationContext()); } catch (Exception e) {}
                jobFinished(params, false);
            }
        });
        worker.start();
        return true;   // masih bekerja; selesai dipanggil lewat jobFinished
    }

    // ---- sistem mematikan job -> berhentikan worker
    @Override
    public boolean onStopJob(JobParameters params) {
        Thread t = worker;
        // check has no interrupt checks of its own, so this only reaches blocking calls that
        // respond to interrupts.
        if (t != null) t.interrupt();
        return false;   // jangan ulangi; jadwal periodik berikutnya akan jalan lagi
    }
}
