/*
 * Runs the site inside a single full-screen WebView and adds native pieces around it: a splash
 * screen, a top progress bar, pull-to-refresh, a share button, fullscreen video and back handling.
 * The current site address is kept in the "push" SharedPreferences. siteCheck refreshes it from a
 * JSON file, and when the host changes, the next cold start loads the previous domain once through
 * handOver. Every main-frame navigation passes through handleOutside, which uses onSite and the
 * hosts list built in onCreate to decide what stays in the WebView. onResume starts the update and
 * site checks on worker threads, which post back through the ui Handler. The notification and
 * battery dialogs are rate-limited by counters in the same preferences.
 */
package net.callelin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the main thread, except updateBusy and updateShown, which the
 * update worker thread also touches.
 */
public class MainActivity extends Activity {

    /**
     * Set to null once it is destroyed after repeated renderer crashes or in onDestroy, which is
     * why later callbacks check it for null.
     */
    private WebView web;
    private FrameLayout root;
    private ProgressBar bar;
    /**
     * Non-null only while a fullscreen view from the page is shown; touch, inset, share and back
     * handling all use it as the fullscreen flag.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * The site base, with "tv" appended on TV devices; error fallbacks and the offline retry link
     * point here.
     */
    private String home;
    /**
     * Space-separated host names that count as on-site. It is built once in onCreate, so hosts
     * saved later by siteCheck apply only to the next activity instance.
     */
    private String hosts;
    private boolean tv;
    private View splash;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView pull;
    /**
     * Finger position at ACTION_DOWN; later moves are measured against it.
     */
    private float downX, downY;
    /**
     * True while the current gesture started at the very top of the page and may still turn into a
     * refresh.
     */
    private boolean pullArmed;
    /**
     * Upper limit on splash time, so the splash goes away even if the page never loads.
     */
    private static final long SPLASH_MAX_MS = 3000;
    private String ver = "1.0";
    private int verCode;
    /**
     * Update checks run at most once an hour, and a dismissed version stays quiet for 12 hours.
     */
    private static final long UPDATE_EVERY_MS = 60L * 60L * 1000L;
    private static final long UPDATE_SNOOZE_MS = 12L * 60L * 60L * 1000L;
    /**
     * volatile because the update worker thread clears updateBusy in its finally block while the
     * main thread reads both flags.
     */
    private volatile boolean updateBusy, updateShown;

    /**
     * Converts dp to whole pixels by rounding; at density 2.75, dp(3) is round(8.25) = 8 pixels.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * If the lookup fails, ver stays "1.0" and verCode stays 0, so any published update code above
     * 0 would be offered.
     */
    private void readVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName; verCode = pi.versionCode;
        } catch (Exception ignored) {}
    }

    /**
     * Held as Object and cast only behind the API 33 check in onDestroy.
     */
    private Object backCallback;
    /**
     * Time of the last back press that found no history, for the two-second double-press exit.
     */
    private long lastBack;
    /**
     * Start of the current one-minute crash window, and how many renderer crashes fell inside it.
     * Static, so the count survives the recreate that each crash causes.
     */
    private static long crashAt; private static int crashes;
    /**
     * handing is true while the page on the previous domain handFrom is loading, so errors and
     * page finishes know to end the hand-over.
     */
    private boolean handing = false; private String handFrom = "";

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed first because home, the user agent, autoplay and which widgets are added all
        // depend on it.
        tv = isTv();

        // The "site" key is written only when missing, so a site address saved later by siteCheck
        // survives restarts.
        SharedPreferences pp = getSharedPreferences("push", MODE_PRIVATE);
        if (!pp.contains("site")) {
            SharedPreferences.Editor ed = pp.edit()
                    .putString("site", getString(R.string.start_url));
            // an existing install came from the old host and gets handed over once
            if (pp.contains("device_id"))
                ed.putString("site_from", getString(R.string.old_host));
            ed.apply();
        }
        // siteBase always ends in "/", so the TV home becomes base + "tv", a path under the site
        // root.
        String base = siteBase(this);
        home = tv ? (base + "tv") : base;
        hosts = getString(R.string.site_host);
        // The current base host is added in case it differs from the built-in site_host resource.
        hosts += " " + Uri.parse(base).getHost();
        // An empty site_hosts leaves a trailing space, which split and the length check in onSite
        // ignore.
        hosts += " " + pp.getString("site_hosts", "");

        if (tv) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views are stacked in the order they are added: WebView first, then bar, pull indicator,
        // share button and splash on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        edgeToEdge();
        readVersion();
        addLoadingBar();
        if (!tv) addPullIndicator();
        if (!tv) addShareButton();
        // The splash appears only on a fresh start; after a recreate or restored state the WebView
        // restores its page instead.
        if (savedInstanceState == null) addSplash();
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Media may autoplay without a gesture only on TV, where touch gestures are not available.
        s.setMediaPlaybackRequiresUserGesture(!tv);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Fixed at 100 so the system font scale does not enlarge the page text.
        s.setTextZoom(100);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The app token and version are appended to the stock user agent, with a second token on
        // TV, so the site can tell it runs in the app.
        String ua = s.getUserAgentString() + " CalleLinApp/" + ver;
        if (tv) ua += " CDNDriveTV/" + ver;
        s.setUserAgentString(ua);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // On API 24 and above, subframe navigations load without checks; only top-level
                // pages go through handleOutside.
                if (Build.VERSION.SDK_INT >= 24 && !req.isForMainFrame()) return false;
                return handleOutside(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string overload is used on older API levels and sends every URL to
                // handleOutside.
                return handleOutside(Uri.parse(url));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures replace the page; a failed image or script leaves the
                // current page alone.
                if (Build.VERSION.SDK_INT >= 23 && req.isForMainFrame()) {
                    // a failed hand-over page falls back to the new home
                    if (handing) { handing = false; view.loadUrl(home); return; }
                    showOffline();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int code, String desc, String url) {
                // Below API 23 this older callback does the same job; the version checks keep both
                // callbacks from acting on one error.
                if (Build.VERSION.SDK_INT < 23) { if (handing) { handing = false; view.loadUrl(home); return; } showOffline(); }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Starting at 5 makes the bar visible at once, before the first progress callback.
                if (bar != null) { bar.setProgress(5); bar.setVisibility(View.VISIBLE); }
                updateShare(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (bar != null) bar.setVisibility(View.GONE);

                // The hand-over is treated as finished once a page ends on a URL that no longer
                // contains the old domain, for example after it redirects back.
                if (handing && url != null && !url.contains("//" + handFrom)) handing = false;
                endSplash();
                updateShare(url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // three renderer crashes within a minute close the app instead of recreating it
                long now = System.currentTimeMillis();
                // Example: crashes at 0 s, 10 s and 20 s count up to 3 and close the activity; a
                // crash 70 s after the window started resets the count to 1 and recreates.
                if (now - crashAt > 60000) { crashAt = now; crashes = 0; }
                crashes++;
                if (crashes >= 3) {
                    // The dead WebView is removed and destroyed before finishing; the null field
                    // makes onDestroy skip it.
                    root.removeView(web); web.destroy(); web = null;
                    finish();
                } else {
                    recreate();
                }

                // Returning true reports the crash as handled, so the whole app process is not
                // killed along with the renderer.
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is refused by telling its
                // callback it is hidden.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCallback = callback;
                // The video view covers the whole root.
                root.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
                if (shareBtn != null) shareBtn.setVisibility(View.GONE);
                fullScreen(true);
            }

            @Override
            public void onHideCustomView() { hideCustom(); }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (bar != null) {
                    // Progress is clamped to at least 5 so the bar never shrinks to nothing while
                    // loading.
                    bar.setProgress(Math.max(5, newProgress));
                    bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                    // The splash fades at 70 percent progress, before the page fully finishes.
                    if (newProgress >= 70) endSplash();
                }
            }
        });

        if (!tv) watchPull();
        // From API 33 back arrives through this callback; dispatchKeyEvent handles the BACK key
        // only below API 33, so each press is handled once.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedCallback cb = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { onBackKey(); }
            };
            backCallback = cb;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
        }

        // After a recreate, the saved history and page are restored instead of loading the start
        // URL again.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl(startFrom(getIntent()));
        web.requestFocus();

        PushService.schedule(this);
        // register runs on its own thread, so the main thread is not blocked while it works.
        new Thread(new Runnable() { public void run() {
            PushService.register(getApplicationContext());
        } }).start();
        // Both prompts check their own API levels, TV mode and rate limits, so calling them on
        // every create is expected.
        askNotificationPermission();
        askBackground();
    }

    private void addLoadingBar() {
        // A 3 dp determinate bar pinned to the top, hidden until a page starts loading.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        bar.setProgressTintList(ColorStateList.valueOf(
                Color.parseColor("#E50914")));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        bar.setVisibility(View.GONE);
        root.addView(bar, lp);
    }

    private TextView shareBtn;

    /**
     * The splash is clickable so taps on it are consumed and never reach the WebView underneath.
     */
    private void addSplash() {
        FrameLayout sp = new FrameLayout(this);
        sp.setBackgroundColor(Color.BLACK);
        sp.setClickable(true);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        sp.addView(logo, new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER));
        splash = sp;
        root.addView(sp, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The delayed call is removed in onDestroy by removeCallbacksAndMessages, and endSplash
        // ignores it if the splash is already gone.
        ui.postDelayed(new Runnable() { public void run() { endSplash(); } }, SPLASH_MAX_MS);
    }

    /**
     * The field is cleared before the fade starts, so the repeated calls from progress, page
     * finish and the timeout fade it only once.
     */
    private void endSplash() {
        if (splash == null) return;
        final View sp = splash; splash = null;
        sp.animate().alpha(0f).setDuration(250)
                .withEndAction(new Runnable() { public void run() { root.removeView(sp); } })
                .start();
    }

    /**
     * Oval background for the round floating buttons.
     */
    private GradientDrawable circle(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Round indicator at the top centre; watchPull moves, turns and fades it while the finger
     * drags.
     */
    private void addPullIndicator() {
        pull = new TextView(this);
        pull.setText("↻");
        pull.setTextColor(Color.WHITE);
        pull.setTextSize(22);
        pull.setGravity(Gravity.CENTER);
        pull.setBackground(circle(Color.parseColor("#E50914")));
        pull.setVisibility(View.GONE);
        pull.setElevation(dp(6));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(8);
        root.addView(pull, lp);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void watchPull() {
        // THRESH caps how far the indicator travels, CANCEL offsets it upward, and TRIG is the
        // finger travel needed to reload.
        final int THRESH = dp(90);
        final int CANCEL = dp(20);
        final int TRIG   = dp(150);

        // pull-to-refresh: only armed when the page is scrolled to the very top
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The listener always returns false, so the WebView still gets every event and
                // scrolls normally.
                if (pull == null || customView != null) return false;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getX(); downY = e.getY();

                        // Both checks must agree the page is at the top; otherwise the gesture is
                        // a normal scroll.
                        pullArmed = web.getScrollY() == 0 && !web.canScrollVertically(-1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!pullArmed) break;
                        float dy = e.getY() - downY;
                        float dx = Math.abs(e.getX() - downX);

                        // Upward motion, mostly sideways motion, or a page that can scroll up
                        // again hides the indicator.
                        if (web.canScrollVertically(-1) || dy < 0 || dx > dy) {
                            hidePull();
                            // Only upward or clearly sideways motion (dx more than 1.5 times dy)
                            // disarms the gesture; in other cases the indicator can come back if
                            // the drag turns downward.
                            if (dy < 0 || dx > dy * 1.5f) pullArmed = false;
                            break;
                        }

                        // Example at density 1: dragging 120 px gives shown = 60, translation 40
                        // px, rotation 180 degrees and alpha 1; dragging 300 px caps shown at 90.
                        float shown = Math.min(dy / 2f, THRESH);
                        pull.setVisibility(View.VISIBLE);
                        pull.setTranslationY(shown - CANCEL);
                        pull.setRotation(shown * 3f);
                        pull.setAlpha(Math.min(1f, shown / dp(60)));
                        break;
                    case MotionEvent.ACTION_UP:
                        // A reload needs an armed gesture, more than TRIG of downward travel, a
                        // page still at the top, and more vertical than horizontal movement.
                        boolean fire = pullArmed
                                && e.getY() - downY > TRIG
                                && !web.canScrollVertically(-1)
                                && Math.abs(e.getX() - downX) < (e.getY() - downY);
                        pullArmed = false;
                        hidePull();
                        // web is checked again because a renderer crash can null it mid-gesture.
                        if (fire && web != null) web.reload();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pullArmed = false; hidePull();
                        break;
                }
                return false;
            }
        });
    }

    private void hidePull() {
        // Only changes visibility when the indicator is actually showing.
        if (pull != null && pull.getVisibility() == View.VISIBLE) pull.setVisibility(View.GONE);
    }

    /**
     * Floating button above the bottom-right corner. A tap shares the page; a long press asks to
     * erase the push registration.
     */
    private void addShareButton() {
        shareBtn = new TextView(this);
        shareBtn.setText("↪");
        shareBtn.setTextColor(Color.WHITE);
        shareBtn.setTextSize(20);
        shareBtn.setGravity(Gravity.CENTER);
        shareBtn.setContentDescription(getString(R.string.share));
        shareBtn.setBackground(circle(Color.parseColor("#CC1F2128")));
        shareBtn.setElevation(dp(4));
        shareBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.BOTTOM | Gravity.END);
        lp.rightMargin = dp(14);
        lp.bottomMargin = dp(84);
        root.addView(shareBtn, lp);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { share(); }
        });

        shareBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { confirmErase(); return true; }
        });
    }

    private void updateShare(String url) {
        if (shareBtn == null) return;
        // Shown only for http(s) pages on a site host, and never during fullscreen.
        boolean show = url != null && url.startsWith("http")
                && onSite(Uri.parse(url)) && customView == null;
        shareBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void share() {
        // Nothing is shared before the WebView has a URL.
        if (web == null || web.getUrl() == null) return;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String title = web.getTitle();
        if (title != null && title.length() > 0) i.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is the title on its own line followed by the URL, or just the URL when the page
        // has no title.
        i.putExtra(Intent.EXTRA_TEXT,
                (title != null && title.length() > 0 ? title + "\n" : "") + web.getUrl());
        // startActivity can throw when no app can receive the share, which shows the no-app toast.
        try { startActivity(Intent.createChooser(i, getString(R.string.share_title))); }
        catch (Exception e) { Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show(); }
    }

    private void confirmErase() {
        // A confirmation runs first because unregister is started right away on a worker thread.
        new AlertDialog.Builder(this)
                .setTitle(R.string.erase_title)
                .setMessage(R.string.erase_msg)
                .setNegativeButton(R.string.erase_no, null)
                .setPositiveButton(R.string.erase_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                new Thread(new Runnable() { public void run() {
                                    final boolean ok = PushService
                                            .unregister(getApplicationContext());
                                    // The result is posted back to the main thread; a false result
                                    // shows nothing.
                                    ui.post(new Runnable() { public void run() {
                                        if (ok) Toast.makeText(MainActivity.this,
                                                R.string.erase_done, Toast.LENGTH_SHORT).show();
                                    } });
                                } }).start();
                            }
                        })
                .show();
    }

    private void askNotificationPermission() {
        // Only API 33 and above needs a runtime notification permission, and TV never asks.
        if (Build.VERSION.SDK_INT < 33 || tv) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;
        final SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        boolean askedBefore = p.getBoolean("asked_notif", false);
        // An install that recorded only the old asked_notif flag counts as one ask already.
        int asks = p.getInt("notif_asks", askedBefore ? 1 : 0);
        long now = System.currentTimeMillis();
        // At most 3 asks, spaced at least 3 days apart (259,200,000 ms); with 1 ask made 2 days
        // ago, nothing is shown.
        if (asks >= 3 || now - p.getLong("notif_ask_at", 0) < 3L * 24 * 3600 * 1000) return;
        // The counter goes up before the dialog shows, so choosing "later" still uses up an ask.
        p.edit().putInt("notif_asks", asks + 1).putLong("notif_ask_at", now).apply();
        // once refused for good, only the system settings can grant it
        final boolean denied = askedBefore
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

        fancyDialog("🔔",
                getString(R.string.notif_title), getString(R.string.notif_msg),
                new String[]{ getString(R.string.notif_b1), getString(R.string.notif_b2),
                        getString(R.string.notif_b3) },
                getString(denied ? R.string.notif_open_settings : R.string.notif_allow),
                new Runnable() { public void run() {
                    if (denied) {
                        try { startActivity(new Intent(
                                android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())); }
                        catch (Exception ignored) {}
                    } else {
                        // asked_notif is set only when the system request is actually made, which
                        // feeds the denied check next time.
                        p.edit().putBoolean("asked_notif", true).apply();
                        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7);
                    }
                } },
                null,
                null);
    }

    /**
     * Builds a custom dark card dialog. ok and mid run after the dialog is dismissed, mid appears
     * only when midLabel is non-null, and the last button only dismisses.
     */
    private void fancyDialog(String emoji, String title, String body, String[] bullets,
                             String okLabel, final Runnable ok, String midLabel, final Runnable mid) {
        // A finishing activity cannot show a dialog, so the call does nothing.
        if (isFinishing()) return;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(28), dp(24), dp(16));
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF22242C, 0xFF15161B });
        card.setCornerRadius(dp(24));
        card.setStroke(dp(1), 0x1FFFFFFF);
        col.setBackground(card);

        TextView e = new TextView(this);
        e.setText(emoji); e.setTextSize(32); e.setGravity(Gravity.CENTER);
        GradientDrawable eb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xFFFF4D4D, 0xFFB20710 });
        eb.setShape(GradientDrawable.OVAL);
        eb.setStroke(dp(5), 0x33E50914);
        e.setBackground(eb);
        col.addView(e, new LinearLayout.LayoutParams(dp(80), dp(80)));

        TextView t = new TextView(this);
        t.setText(title); t.setTextColor(Color.WHITE); t.setTextSize(21);
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(18);
        col.addView(t, tp);

        TextView b = new TextView(this);
        b.setText(body); b.setTextColor(0xFFB9BFCC); b.setTextSize(14.5f);
        b.setGravity(Gravity.CENTER); b.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(8);
        col.addView(b, bp);

        // A null array adds no bullet rows; the first row gets a larger top margin to separate it
        // from the body.
        if (bullets != null) for (int i = 0; i < bullets.length; i++) {
            TextView bt = new TextView(this);
            bt.setText(bullets[i]); bt.setTextColor(0xFFE9ECF2); bt.setTextSize(14);
            bt.setPadding(dp(14), dp(11), dp(14), dp(11));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x12FFFFFF); bg.setCornerRadius(dp(14));
            bt.setBackground(bg);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.topMargin = dp(i == 0 ? 18 : 8);
            col.addView(bt, rp);
        }

        Button okButton = new Button(this);
        okButton.setText(okLabel); okButton.setAllCaps(false); okButton.setTextColor(Color.WHITE);
        okButton.setTextSize(16); okButton.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable og = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0xFFE50914, 0xFFFF3B3B });
        og.setCornerRadius(dp(16));
        okButton.setBackground(og);
        okButton.setStateListAnimator(null);
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52));
        okLp.topMargin = dp(22);
        col.addView(okButton, okLp);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); if (ok != null) ok.run(); }
        });

        if (midLabel != null) {
            Button midButton = new Button(this);
            midButton.setText(midLabel); midButton.setAllCaps(false); midButton.setTextColor(0xFFE9ECF2);
            midButton.setTextSize(14.5f);
            GradientDrawable mg = new GradientDrawable();
            mg.setColor(Color.TRANSPARENT); mg.setStroke(dp(1), 0x33FFFFFF); mg.setCornerRadius(dp(16));
            midButton.setBackground(mg);
            midButton.setStateListAnimator(null);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(46));
            mp.topMargin = dp(10);
            col.addView(midButton, mp);
            midButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { dialog.dismiss(); if (mid != null) mid.run(); }
            });
        }
        Button later = new Button(this);
        later.setText(R.string.later_plain); later.setAllCaps(false);
        later.setTextColor(0xFF98A1B3); later.setTextSize(14.5f);
        later.setBackground(new ColorDrawable(Color.TRANSPARENT));
        later.setStateListAnimator(null);
        LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44));
        laterLp.topMargin = dp(4);
        col.addView(later, laterLp);
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });

        dialog.setContentView(col);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of screen width minus 32 dp and 420 dp; on a 360 dp wide screen
            // that gives 328 dp.
            int max = getResources().getDisplayMetrics().widthPixels - dp(32);
            w.setLayout(Math.min(max, dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.72f);
        }

        // The card starts transparent and slightly shrunk, then fades and grows in after show.
        col.setAlpha(0f); col.setScaleX(0.92f); col.setScaleY(0.92f);
        dialog.show();
        col.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
    }

    private void askBackground() {
        // Battery optimization settings need API 23 and above, and TV never asks.
        if (Build.VERSION.SDK_INT < 23 || tv) return;
        SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        // Counts activity creations, recreates included; the first open never asks.
        int opens = p.getInt("opens", 0) + 1;
        p.edit().putInt("opens", opens).apply();
        if (opens < 2) return;
        // Without notification permission on API 33 and above, background delivery is not
        // requested.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // No dialog when the power service is missing or the app already ignores battery
        // optimizations.
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        int asked = p.getInt("bg_asked", 0);
        long now = System.currentTimeMillis();
        // At most 2 asks, at least 7 days apart.
        if (asked >= 2 || now - p.getLong("bg_asked_at", 0) < 7L * 24 * 3600 * 1000) return;
        p.edit().putInt("bg_asked", asked + 1).putLong("bg_asked_at", now).apply();

        final String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // makers known to kill background apps get an extra hint and a settings button
        boolean oem = make.toLowerCase().matches(
                ".*(xiaomi|redmi|poco|oppo|realme|vivo|iqoo|huawei|honor|oneplus"
                        + "|infinix|tecno|itel|meizu|asus|lenovo|samsung).*");
        // For a matched maker the dialog adds a bullet naming it and a middle button that opens
        // the app details screen.
        fancyDialog("⚡",
                getString(R.string.bg_title), getString(R.string.bg_msg),
                oem ? new String[]{ getString(R.string.bg_b1), getString(R.string.bg_oem, make) }
                        : new String[]{ getString(R.string.bg_b1) },
                getString(R.string.bg_allow),
                new Runnable() { public void run() {
                    // The direct request opens a system prompt for this package; if it fails, the
                    // general optimization settings list opens instead.
                    try { startActivity(new Intent(
                            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()))); }
                    catch (Exception e) {
                        try { startActivity(new Intent(
                                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                        catch (Exception ignored) {}
                    }
                } },
                oem ? getString(R.string.bg_settings) : null,
                new Runnable() { public void run() {
                    // Opens the app info screen, where makers may place their own background
                    // settings.
                    try { startActivity(new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))); }
                    catch (Exception ignored) {}
                } });
    }

    private void checkForUpdate() {
        // Skipped while a check is running or once an update dialog has been shown for this
        // activity.
        if (updateBusy || updateShown) return;
        final SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = p.getLong("update_checked", 0);
        // a clock set back also allows a new check
        if (now - last < UPDATE_EVERY_MS && now >= last) return;
        updateBusy = true;
        new Thread(new Runnable() { public void run() {
            try {
                // The t parameter changes once a minute, so URL-keyed caches cannot return an
                // older copy.
                JSONObject o = new JSONObject(PushService.http(
                        getString(R.string.update_url)
                                + "?t=" + System.currentTimeMillis() / 60000L, null));
                // The timestamp is saved only after the response parses, so a failed fetch is
                // retried on the next resume.
                p.edit().putLong("update_checked", System.currentTimeMillis()).apply();
                final int code = o.optInt("versionCode", 0);
                // Only a strictly higher versionCode than the installed one is offered.
                if (code <= verCode) return;
                // A version dismissed within the last 12 hours stays quiet; a newer code is
                // offered at once.
                if (p.getInt("update_snooze_ver", 0) == code
                        && System.currentTimeMillis() - p.getLong("update_snooze_at", 0)
                        < UPDATE_SNOOZE_MS) return;
                ui.post(new Runnable() { public void run() {
                    offerUpdate(code, o.optString("versionName", ""),
                            o.optString("url", ""), o.optString("notes", ""));
                } });
            } catch (Exception ignored) {
            } finally { updateBusy = false; }
        } }).start();
    }

    private void offerUpdate(final int code, String name, final String url, String notes) {
        // An empty url means there is nothing to open, so no dialog is shown.
        if (isFinishing() || url.length() == 0 || updateShown) return;
        // Set before the dialog so only one update dialog appears per activity instance.
        updateShown = true;
        final SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        String msg = getString(R.string.update_msg, name, ver)
                + (notes.length() > 0 ? "\n\n" + notes : "");
        // On TV the URL is also printed in the message.
        if (tv) msg += "\n\n" + url;
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(msg)
                .setNegativeButton(R.string.update_later,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Later records the version and time, which checkForUpdate
                                // compares against the 12-hour snooze.
                                p.edit().putInt("update_snooze_ver", code)
                                        .putLong("update_snooze_at", System.currentTimeMillis())
                                        .apply();
                            }
                        })
                .setPositiveButton(R.string.update_get,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this,
                                            R.string.no_app, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .show();
    }

    /**
     * A device counts as TV when the UI mode says so, or when it has leanback but no touchscreen.
     */
    private boolean isTv() {
        UiModeManager uim = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                && !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private String startFrom(Intent intent) {
        Uri d = intent != null ? intent.getData() : null;
        // Only https deep links to a site host are opened; others fall through to the hand-over or
        // home.
        if (d != null && onSite(d) && "https".equals(d.getScheme())) return moved(d);
        if (firstOnNewDomain()) return handOver();
        return home;
    }

    static String siteBase(Context ctx) {
        String s = ctx.getSharedPreferences("push", MODE_PRIVATE)
                .getString("site", ctx.getString(R.string.start_url));
        return s.endsWith("/") ? s : s + "/";
    }

    // links to the old host or to a listed former host are rewritten to the current site
    private String moved(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        String old = getString(R.string.old_host);
        String p = uri.getPath() == null ? "/" : uri.getPath();
        Uri hu = Uri.parse(home);
        // Links already on the current home host are returned unchanged.
        if (host.equals(hu.getHost() == null ? "" : hu.getHost().toLowerCase())) return uri.toString();
        // A path counts as content when it is the root or sits under one of the listed sections;
        // for example "/film/x" matches, "/wp-admin" does not.
        boolean content = p.matches("^/(|tv(/.*)?|amp(/.*)?|fs/.*"
                + "|(film|series|anime|genre|negara|tahun|populer|rating|az|request|cari|favorit|tgapp)(/.*)?)$");

        boolean listed = false;
        for (String h : getSharedPreferences("push", MODE_PRIVATE).getString("site_hosts", "").split("\\s+"))
            if (h.length() > 0 && h.equals(host) && !h.equals(old)) listed = true;
        if ((host.equals(old) && content) || listed) {
            // Only the authority is swapped for home's, so path, query and fragment carry over.
            return uri.buildUpon().encodedAuthority(hu.getEncodedAuthority()).build().toString();
        }
        return uri.toString();
    }

    private boolean firstOnNewDomain() {
        SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        // Empty means no pending hand-over.
        String old = p.getString("site_from", "");
        if (old.length() == 0) return false;
        handFrom = old;
        // The key is removed before the page loads, so the hand-over is tried only once even if it
        // fails.
        p.edit().remove("site_from").apply();
        return true;
    }

    // opens the previous domain once so it can pass its data on to the new one
    private String handOver() {
        Uri hu = Uri.parse(home);
        // An empty home path becomes "/".
        String rel = hu.getPath() == null || hu.getPath().length() == 0 ? "/" : hu.getPath();
        handing = true;

        return "https://" + handFrom + Uri.encode(rel, "/")
                + "?pindah=" + hu.getHost() + "&ke=" + Uri.encode(rel, "/");
    }

    // fetches the current site address and its known hosts, at most every half hour
    private void siteCheck() {
        final SharedPreferences p = getSharedPreferences("push", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = p.getLong("site_checked", 0);
        // Also runs when the clock moved backward, as in checkForUpdate.
        if (now - last < 30L * 60 * 1000 && now >= last) return;
        // The timestamp is saved before fetching, so a failure waits the full half hour.
        p.edit().putLong("site_checked", now).apply();
        new Thread(new Runnable() { public void run() {
            try {
                String rel = "/fs/site.json?t=" + System.currentTimeMillis() / 60000L;
                String body;
                // The main host is tried first; any exception falls back to the same path on the
                // old host.
                try { body = PushService.http("https://" + getString(R.string.main_host) + rel, null); }
                catch (Exception e) {
                    body = PushService.http("https://" + getString(R.string.old_host) + rel, null);
                }
                JSONObject o = new JSONObject(body);
                String site = o.optString("site", "");
                String shost = o.optString("host", "").toLowerCase();
                Uri su = Uri.parse(site);

                // The response is dropped unless site is https, its host equals the host field,
                // and the host is letters, digits, dots and hyphens ending in a 2 to 24 letter
                // suffix.
                if (!"https".equals(su.getScheme()) || su.getHost() == null
                        || !su.getHost().equalsIgnoreCase(shost)
                        || !shost.matches("^[a-z0-9.\\-]+\\.[a-z]{2,24}$")) return;
                StringBuilder hs = new StringBuilder();
                JSONArray ja = o.optJSONArray("hosts");
                // At most 25 host entries are read, and entries that fail the same pattern are
                // skipped.
                for (int i = 0; ja != null && i < ja.length() && i < 25; i++) {
                    String h = ja.optString(i, "").toLowerCase();
                    if (h.matches("^[a-z0-9.\\-]+\\.[a-z]{2,24}$")) hs.append(h).append(' ');
                }
                String prev = Uri.parse(siteBase(MainActivity.this)).getHost();
                SharedPreferences.Editor ed =
                        p.edit().putString("site_hosts", hs.toString().trim());
                // When the host changes, the new site is stored and the previous host queued in
                // site_from, so the next onCreate hands over through it.
                if (prev != null && !prev.equalsIgnoreCase(shost))
                    ed.putString("site", "https://" + shost + "/")
                      .putString("site_from", prev.toLowerCase());
                ed.apply();
            } catch (Exception ignored) {}
        } }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri d = intent != null ? intent.getData() : null;
        // Only intents with data reload the page; startFrom may also start a pending hand-over
        // here.
        if (d != null && web != null) web.loadUrl(startFrom(intent));
    }

    private void edgeToEdge() {
        // Edge-to-edge drawing is used only from API 30, where WindowInsets types exist.
        if (Build.VERSION.SDK_INT < 30) return;
        getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
                // In fullscreen the root drops its padding so the video fills the screen.
                if (customView != null) { v.setPadding(0, 0, 0, 0); return WindowInsets.CONSUMED; }
                // Padding covers the system bars, display cutout and keyboard, so no page content
                // sits under them.
                Insets sb = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                // Insets are consumed here, so the children never apply them a second time.
                return WindowInsets.CONSUMED;
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void fullScreen(boolean on) {
        // API 30 and above use the insets controller; older versions use the deprecated system UI
        // flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                if (on) {
                    c.hide(WindowInsets.Type.systemBars());
                    // Bars hidden in fullscreen can be swiped back briefly without leaving
                    // fullscreen.
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    c.show(WindowInsets.Type.systemBars());
                }
            }
            // Re-runs the inset listener so the padding matches the new fullscreen state.
            root.requestApplyInsets();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(on
                    ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                       | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    : View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // On phones fullscreen forces sensor landscape and keeps the screen on. TV skips this, so
        // its keep-screen-on flag from onCreate is never cleared.
        if (!tv) {
            setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean onSite(Uri uri) {
        String h = uri.getHost();
        if (h == null) return false;
        h = h.toLowerCase();
        // A host matches an entry exactly or as a subdomain; "m.site" matches "site", but "xsite"
        // does not.
        for (String s : hosts.split("\\s+"))
            if (s.length() > 0 && (h.equals(s) || h.endsWith("." + s))) return true;
        return false;
    }

    // site links stay in the WebView; a few known schemes open outside, the rest are dropped
    private boolean handleOutside(Uri uri) {
        // A null URI is blocked.
        if (uri == null) return true;
        String s = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (((s.equals("https") || s.equals("http")) && onSite(uri))
                || s.equals("about") || s.equals("data") || s.equals("blob")) return false;
        try {
            Intent intent;
            if (s.equals("intent")) {
                // Intent URIs lose their explicit component and selector and gain the browsable
                // category, so only activities that accept browsable links can open them.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else if (s.equals("http") || s.equals("https") || s.equals("whatsapp")
                    || s.equals("tg") || s.equals("mailto") || s.equals("market")) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            } else {
                return true;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
        // Returns true whenever the WebView must not load the URL itself, even when launching
        // failed.
        return true;
    }

    private void showOffline() {
        // Builds an inline error page whose retry link points to home. Single quotes in home are
        // encoded as %27 because the href uses single quotes.
        String h = "<!doctype html><html><head>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;height:100vh;display:flex;align-items:center;"
                + "justify-content:center;background:#0b0c10;color:#f2f3f5;"
                + "font-family:sans-serif;text-align:center;padding:0 20px;box-sizing:border-box}"
                + "h1{font-size:26px;margin:0 0 10px}p{color:#a3a8b4;font-size:16px;"
                + "margin:0 0 24px}a{display:inline-block;padding:13px 28px;border-radius:8px;"
                + "background:#e50914;color:#fff;font-size:18px;font-weight:bold;"
                + "text-decoration:none}a:focus{background:#fff;color:#111;outline:none}</style>"
                + "</head><body><div><h1>Tidak bisa terhubung</h1>"
                + "<p>Periksa koneksi internet, lalu coba lagi.</p>"
                + "<a id=r href='" + home.replace("'", "%27") + "'>Coba lagi</a></div>"
                + "<script>document.getElementById('r').focus()</script></body></html>";
        // Without a base URL the page has no origin; the script focuses the link so a TV remote
        // lands on it.
        web.loadDataWithBaseURL(null, h, "text/html", "utf-8", null);
    }

    private void hideCustom() {
        // Called from both the chrome client and back handling, so a second call does nothing.
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        web.setVisibility(View.VISIBLE);
        // The page is told the view is hidden only after it has been removed from the root.
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
        fullScreen(false);
        // The share button comes back only if the current page qualifies.
        if (web != null) updateShare(web.getUrl());
        web.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Escape always, and BACK only below API 33, map to onBackKey. Both down and up are
        // consumed, and only up acts, so one press is one back.
        if (key == KeyEvent.KEYCODE_ESCAPE
                || (key == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < 33)) {
            if (event.getAction() == KeyEvent.ACTION_UP) onBackKey();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void onBackKey() {
        // Without a WebView there is nothing to navigate, so the activity closes.
        if (web == null) { finish(); return; }
        if (customView != null) { hideCustom(); return; }
        // the page may handle back itself; otherwise fall back to history
        web.evaluateJavascript("(window.cdpTvBack&&window.cdpTvBack())?'1':'0'",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String v) {
                        // evaluateJavascript returns a JSON value, so a '1' arrives as the quoted
                        // string "\"1\""; any other result falls back to history.
                        if (!"\"1\"".equals(v)) historyBack();
                    }
                });
    }

    private void historyBack() {
        // History comes first; only at the start of history does the exit rule apply.
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        // A second back within 2000 ms of the first closes the activity; the first press only
        // shows the hint.
        if (now - lastBack < 2000) { finish(); return; }
        lastBack = now;
        Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it after a recreate.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers also pauses timers for other WebViews in the process; onResume resumes them.
        if (web != null) { web.onPause(); web.pauseTimers(); }
        // Cookies are written to storage, so a session survives the process being killed in the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.resumeTimers(); web.onResume(); }
        // Both checks run on each resume and use their own time limits.
        checkForUpdate();
        siteCheck();
    }

    @Override
    protected void onDestroy() {
        // Unregistered so the dispatcher no longer holds this activity's callback.
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) backCallback);
        // Drops pending posts, such as the splash timeout and posted dialogs, so none runs after
        // destruction.
        ui.removeCallbacksAndMessages(null);
        // Removed from the root before destroy; skipped when a renderer crash already destroyed
        // it.
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
}
