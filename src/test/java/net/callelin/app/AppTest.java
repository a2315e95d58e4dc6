package net.callelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's jobs, each through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String HOME = "https://localhost:8443/";
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void quiet() throws Exception {
        Host.write("site.json", null);
        Host.write("update.json", null);
    }

    @After public void settle() { Host.settle(); }

    private static ActivityController<MainActivity> start(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    private static MainActivity open(String url) { return start(url).get(); }

    private static String loaded(MainActivity a) { return shadowOf(Host.web(a)).getLastLoadedUrl(); }

    private Intent started(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    private static void back(MainActivity a, String pageAnswer) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        if (pageAnswer != null) shadowOf(Host.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    private static void opensWithoutDialog() {
        int shown = ShadowDialog.getShownDialogs().size();
        open(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static void click(Dialog d, String label) {
        Host.text(d.getWindow().getDecorView(), label).performClick();
    }

    @Test public void opensHomeWithAppUserAgentAndSplash() {
        MainActivity a = open(null);
        assertEquals(HOME, loaded(a));
        assertEquals(HOME, Host.prefs().getString("site", null));
        assertTrue(Host.web(a).getSettings().getUserAgentString().endsWith(" CalleLinApp/1.0"));
        ImageView logo = (ImageView) Host.find(a.getWindow().getDecorView(), v -> v instanceof ImageView);
        assertNotNull(logo.getDrawable());
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(PushService.JOB_ID));

        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity tv = open(null);
        assertEquals(HOME + "tv", loaded(tv));
        assertTrue(Host.web(tv).getSettings().getUserAgentString().endsWith(" CalleLinApp/1.0 CDNDriveTV/1.0"));
    }

    @Test public void linksStayOnSiteOrOpenOutside() {
        WebView web = Host.web(open(null));
        WebViewClient c = shadowOf(web).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(web, Host.request("https://m.localhost/film/a", true)));
        assertFalse(c.shouldOverrideUrlLoading(web, Host.request("about:blank", true)));
        assertFalse(c.shouldOverrideUrlLoading(web, Host.request("https://ads.example/x", false)));

        assertTrue(c.shouldOverrideUrlLoading(web, Host.request("https://ads.example/x", true)));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://ads.example/x", out.getDataString());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(c.shouldOverrideUrlLoading(web, Host.request(
                "intent://scan/#Intent;scheme=zxing;component=com.x/.Scan;end", true)));
        out = shadowOf(app).getNextStartedActivity();
        assertNull(out.getComponent());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(c.shouldOverrideUrlLoading(web, Host.request("file:///etc/hosts", true)));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web, Host.request("tg://resolve?domain=x", true)));
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test public void deepLinksOpenAndMovedHostsAreRewritten() {
        Host.prefs().edit().putString("site_hosts", "dulu.localhost lama.localhost").apply();
        ActivityController<MainActivity> ac = start("https://lama.localhost/film/x?a=1");
        assertEquals(HOME + "film/x?a=1", loaded(ac.get()));

        String[][] cases = {
                { "https://dulu.localhost/apa", HOME + "apa" },
                { "https://lama.localhost/wp-admin", "https://lama.localhost/wp-admin" },
                { "https://www.lama.localhost/tv/1", HOME + "tv/1" },
                { "http://lama.localhost/film/x", HOME },
                { "https://ads.example/film/x", HOME } };
        for (String[] c : cases) {
            ac.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            assertEquals(c[0], c[1], loaded(ac.get()));
        }
    }

    @Test public void siteMoveIsStoredAndHandedOverOnce() throws Exception {
        Host.write("site.json", "{\"site\":\"https://baru.localhost/\",\"host\":\"baru.localhost\","
                + "\"hosts\":[\"baru.localhost\",\"bad host\",\"lama.localhost\"]}");
        open(null);
        assertTrue(Host.await(() -> Host.prefs().contains("site_from")));
        assertEquals("https://baru.localhost/", Host.prefs().getString("site", null));
        assertEquals("localhost", Host.prefs().getString("site_from", null));
        assertEquals("baru.localhost lama.localhost", Host.prefs().getString("site_hosts", null));

        MainActivity b = open(null);
        String hand = "https://localhost/?pindah=baru.localhost&ke=/";
        assertEquals(hand, loaded(b));
        shadowOf(Host.web(b)).getWebViewClient().onReceivedError(Host.web(b), Host.request(hand, true), null);
        assertEquals("https://baru.localhost/", loaded(b));
        assertEquals("https://baru.localhost/", loaded(open(null)));
    }

    @Test public void siteCheckDropsBadRepliesAndWaitsHalfAnHour() throws Exception {
        Host.prefs().edit().putString("device_id", "existing-device").apply();
        Host.write("site.json", "{\"site\":\"https://baru.localhost/\",\"host\":\"lain.localhost\"}");
        ActivityController<MainActivity> ac = start(null);
        assertEquals("https://lama.localhost/?pindah=localhost&ke=/", loaded(ac.get()));
        Host.settle();
        assertFalse(Host.prefs().contains("site_hosts"));

        Host.write("site.json", "{\"site\":\"https://localhost/\",\"host\":\"localhost\"}");
        Host.prefs().edit().putLong("site_checked", 0).apply();
        ac.pause().resume();
        Host.settle();
        assertFalse(Host.prefs().contains("site_hosts"));

        Host.write("site.json", "{\"site\":\"https://baru.localhost/\",\"host\":\"baru.localhost\"}");
        ac.pause().resume();
        Host.settle();
        assertEquals(HOME, Host.prefs().getString("site", null));
    }

    @Test public void mainFrameErrorShowsOfflinePage() {
        WebView web = Host.web(open(null));
        WebViewClient c = shadowOf(web).getWebViewClient();
        c.onReceivedError(web, Host.request(HOME + "x.js", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        c.onReceivedError(web, Host.request(HOME, true), null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href='" + HOME + "'>Coba lagi"));
    }

    @Test public void shareSendsUrlAndLongPressErases() throws Exception {
        MainActivity a = open(null);
        String id = Host.prefs().getString("device_id", "");
        assertTrue(Host.await(() -> Host.server.devices.containsKey(id)));
        String label = a.getString(R.string.share);
        View share = Host.find(a.getWindow().getDecorView(),
                v -> label.equals(String.valueOf(v.getContentDescription())));

        share.performClick();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Host.web(a).getTitle() + "\n" + HOME, send.getStringExtra(Intent.EXTRA_TEXT));

        share.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.erase_title), shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> a.getString(R.string.erase_done).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(Host.server.devices.containsKey(id));
        assertFalse(Host.prefs().contains("device_id"));
    }

    @Test public void pullDownAtTopReloads() {
        MainActivity a = open(null);
        WebView web = Host.web(a);
        View pull = Host.text(a.getWindow().getDecorView(), "↻");
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 110, 400, 0));
        assertEquals(View.VISIBLE, pull.getVisibility());
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 110, 400, 0));
        assertEquals(View.GONE, pull.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 300, 0));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test public void backAsksPageThenHistoryThenExitsOnSecondPress() {
        MainActivity a = open(null);
        ShadowWebView w = shadowOf(Host.web(a));
        back(a, "\"1\"");
        assertEquals(0, w.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        w.setCanGoBack(true);
        back(a, "\"0\"");
        assertEquals(1, w.getGoBackInvocations());

        w.setCanGoBack(false);
        back(a, "null");
        assertEquals(a.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a, "\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test public void fullscreenVideoTurnsLandscapeAndBackRestores() {
        MainActivity a = open(null);
        WebView web = Host.web(a);
        WebChromeClient cc = shadowOf(web).getWebChromeClient();
        int[] hidden = new int[2];
        View video = new View(a);
        cc.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.GONE, web.getVisibility());
        cc.onShowCustomView(new View(a), () -> hidden[1]++);
        assertArrayEquals(new int[]{ 0, 1 }, hidden);

        back(a, null);
        assertArrayEquals(new int[]{ 1, 1 }, hidden);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void rendererCrashRecreatesThenFinishesOnThird() {
        ActivityController<MainActivity> ac = start(null);
        for (int i = 0; i < 2; i++) {
            WebView web = Host.web(ac.get());
            assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
            assertFalse(ac.get().isFinishing());
            ac.recreate();
        }
        WebView web = Host.web(ac.get());
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, null);
        assertTrue(ac.get().isFinishing());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test public void notificationAskRequestsThenSendsToSettingsAtMostThrice() {
        MainActivity a = open(null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(Host.text(d.getWindow().getDecorView(), "🔔"));
        click(d, a.getString(R.string.notif_allow));
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        opensWithoutDialog();

        Host.prefs().edit().putLong("notif_ask_at", System.currentTimeMillis() - 4 * DAY).apply();
        open(null);
        click(ShadowDialog.getLatestDialog(), a.getString(R.string.notif_open_settings));
        assertNotNull(started(Settings.ACTION_APP_NOTIFICATION_SETTINGS));

        Host.prefs().edit().putInt("notif_asks", 3).putLong("notif_ask_at", 0).apply();
        opensWithoutDialog();
    }

    @Test public void backgroundAskFromSecondOpenWithMakerHintTwiceAtMost() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowBuild.setManufacturer("Xiaomi");
        open(null);
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity a = open(null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(Host.text(d.getWindow().getDecorView(), a.getString(R.string.bg_oem, "Xiaomi")));
        click(d, a.getString(R.string.bg_settings));
        assertEquals("package:net.callelin.app",
                started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());

        opensWithoutDialog();

        ShadowBuild.setManufacturer("Google");
        Host.prefs().edit().putLong("bg_asked_at", System.currentTimeMillis() - 8 * DAY).apply();
        open(null);
        d = ShadowDialog.getLatestDialog();
        assertNull(Host.text(d.getWindow().getDecorView(), a.getString(R.string.bg_settings)));
        click(d, a.getString(R.string.bg_allow));
        assertEquals("package:net.callelin.app",
                started(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).getDataString());

        Host.prefs().edit().putLong("bg_asked_at", 0).apply();
        opensWithoutDialog();
    }

    @Test public void updateOfferOpensTheDownload() throws Exception {
        Host.write("update.json", "{\"versionCode\":2,\"versionName\":\"1.1\","
                + "\"url\":\"https://localhost:8443/app.apk\",\"notes\":\"Lebih cepat\"}");
        MainActivity a = open(null);
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.update_msg, "1.1", "1.0") + "\n\nLebih cepat",
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent get = started(Intent.ACTION_VIEW);
        assertEquals("https://localhost:8443/app.apk", get.getDataString());
        assertTrue((get.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void updateIsHourlySnoozedAndOnlyForHigherCodes() throws Exception {
        String json = "{\"versionCode\":%d,\"versionName\":\"x\",\"url\":\"https://localhost:8443/app.apk\"}";
        Host.write("update.json", String.format(json, 2));
        open(null);
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(2, Host.prefs().getInt("update_snooze_ver", 0));

        Host.write("update.json", String.format(json, 3));
        open(null);
        Host.settle();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        for (int code : new int[]{ 2, 1 }) {
            Host.write("update.json", String.format(json, code));
            Host.prefs().edit().putLong("update_checked", 0).apply();
            open(null);
            Host.settle();
            assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        }

        Host.write("update.json", String.format(json, 3));
        Host.prefs().edit().putLong("update_checked", 0).apply();
        open(null);
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first));
    }
}
