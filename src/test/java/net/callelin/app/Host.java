package net.callelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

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

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static WebView web(android.app.Activity a) {
        return find(a.getWindow().getDecorView(), WebView.class);
    }
}
