package net.callelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Test side of the host: the stand-in server on the port the settings name, and waiting. */
final class Host {
    static StubServer server;
    static Path dir;

    static StubServer server() throws Exception {
        if (server == null) {
            dir = Files.createTempDirectory("stub");
            server = new StubServer(8443, dir, Path.of(System.getProperty("stub.store")));
        }
        return server;
    }

    static void write(String name, String json) throws Exception {
        server();
        if (json == null) Files.deleteIfExists(dir.resolve(name));
        else Files.writeString(dir.resolve(name), json);
    }

    /** Runs the main looper until cond holds, as the app's worker threads post back to it. */
    static boolean await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Waits until no worker thread of the app is left, then runs what they posted. */
    static void settle() {
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && (e.getValue().length == 0 ? e.getKey().getName().matches("Thread-\\d+")
                        : Arrays.stream(e.getValue())
                                .anyMatch(f -> f.getClassName().startsWith("net.callelin.app.")))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), p);
            if (t != null) return t;
        }
        return null;
    }

    static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static WebView web(android.app.Activity a) {
        return (WebView) find(a.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
