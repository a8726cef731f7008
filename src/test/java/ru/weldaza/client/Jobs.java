/*
 * Gives the tests helpers that keep no state of their own: until polls a condition while advancing
 * the paused main looper, click waits for a shown TextView with a given ending and clicks it,
 * service builds the service the app last asked to start and feeds it that intent, and post sends
 * JSON as a separate client would. click is built on until, so any helper that waits can fail the
 * test after about 40 seconds.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waits for background work while the main looper runs, and posts as another device would. */
final class Jobs {
    static void until(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, not looper time, so a condition never met fails after
        // about 40 real seconds.
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each round moves the main looper clock on by 50 ms and runs what falls due, then
            // sleeps 20 ms so background threads get real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the service the app asked to start, as Android would. */
    static WeldaZaService service() {
        // getNextStartedService takes the oldest start intent the application has recorded and
        // removes it from the queue.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        WeldaZaService service = Robolectric.buildService(WeldaZaService.class, start).create().get();
        // create() alone delivers no intent, so onStartCommand is called by hand with flags 0 and
        // start id 1.
        service.onStartCommand(start, 0, 1);
        return service;
    }

    /** Clicks the shown view whose text ends with text, once it shows. */
    static void click(Activity activity, String text) throws Exception {
        // Waiting first lets views that appear after background work be found; the second search
        // returns the same first match in depth-first order.
        until(() -> find(activity.getWindow().getDecorView(), text) != null);
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    private static View find(View view, String text) {
        // Matches by ending, so a label with a leading symbol still matches; TextViews that are
        // not shown are passed over.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().endsWith(text)) return view;
        // Depth-first over children in index order; the first match wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The reply's JSON, or {"status": code} for an error. */
    static JSONObject post(String url, String json, String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // A session, when given, goes as a Bearer token; null sends no Authorization header.
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        // Any status but 200, other 2xx codes included, gives a JSON object holding only that
        // status instead of throwing, so a test can check refusals.
        if (connection.getResponseCode() != 200) return new JSONObject().put("status", connection.getResponseCode());
        return new JSONObject(MainActivity.read(connection.getInputStream()));
    }
}
