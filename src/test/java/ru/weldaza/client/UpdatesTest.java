/*
 * Tests the in-app updater: the check and download flow driven from TvActivity's updates screen,
 * the notification from the periodic check leading to that screen, the release filter of
 * UpdateRelease.parse, and UpdateTransport's refusal of a 404. Releases are made visible by
 * posting a manifest to the publish URL before the app looks for them. AppUpdates keeps one static
 * instance, which the UI tests set to null so each builds one for its own application. snapshot
 * and busy read AppUpdates' state, and a flow step counts as done only when its status or error is
 * set and busy is false.
 */
package ru.weldaza.client;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    static final String PUBLISH = "https://updates.example/publish";

    /**
     * OPEN_UPDATES shows the updates screen; a check finds the stand-in's release, and the
     * download passes size and SHA-256 and stops at the APK check, which the stand-in's file fails.
     * A wrong SHA in the manifest is refused before that.
     */
    @Test public void checkAndDownloadFromTheUpdatesScreen() throws Exception {
        StandIn.startForThisJvm();
        // The updater is one per process; this test starts it afresh for its own application.
        ReflectionHelpers.setStaticField(AppUpdates.class, "instance", null);
        // Publishes release code 37 before TvActivity starts, so the first check can find it.
        Jobs.post(PUBLISH, "{\"code\":37,\"version\":\"0.18.9-tv\",\"notes\":\"Новое\"}", null);
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity tv = controller.get();
        // newIntent delivers OPEN_UPDATES to the activity already running, through onNewIntent
        // rather than a new instance.
        controller.newIntent(new Intent("ru.weldaza.OPEN_UPDATES"));
        assertEquals("updates", ReflectionHelpers.getField(tv, "screen"));
        AppUpdates updates = ReflectionHelpers.getField(tv, "updates");
        // Setting up TvActivity has scheduled a job, and the first pending one must run
        // UpdateCheckJob.
        assertEquals(UpdateCheckJob.class.getName(), tv.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        Jobs.click(tv, "Проверить обновления");
        Jobs.until(() -> "available".equals(snapshot(updates).optString("status")) && !busy(updates));
        assertEquals("0.18.9-tv", snapshot(updates).optString("version"));
        Jobs.click(tv, "Скачать и установить");
        // The worker shows the error before it lets go of busy, so the next step waits for both.
        Jobs.until(() -> !snapshot(updates).optString("error").isEmpty() && !busy(updates));
        assertEquals("Android не распознал APK обновления", snapshot(updates).optString("error"));

        // A manifest whose sha256 is 64 zeros is published as code 38, a higher code than the
        // release found before.
        Jobs.post(PUBLISH, "{\"code\":38,\"version\":\"0.19.0-tv\",\"sha256\":\"" + "0".repeat(64) + "\"}", null);
        // Called directly instead of through the button; the wait below needs the new version,
        // status available and busy false together.
        updates.check(true);
        Jobs.until(() -> "0.19.0-tv".equals(snapshot(updates).optString("version")) && "available".equals(snapshot(updates).optString("status"))
                && !busy(updates));
        // The download must stop with an error starting with the checksum text.
        updates.download(null);
        Jobs.until(() -> snapshot(updates).optString("error").startsWith("Контрольная"));
    }

    /** The periodic check posts a notification; its tap opens MainActivity, which hands OPEN_UPDATES to TvActivity's updates screen. */
    @Test public void notificationTapOpensTheUpdatesScreen() throws Exception {
        StandIn.startForThisJvm();
        ReflectionHelpers.setStaticField(AppUpdates.class, "instance", null);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Jobs.post(PUBLISH, "{\"code\":37,\"version\":\"0.18.9-tv\"}", null);
        // onStartJob runs with null parameters; POST_NOTIFICATIONS was granted just before so the
        // notification can be posted.
        Robolectric.buildService(UpdateCheckJob.class).create().get().onStartJob(null);
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        Jobs.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Sending the content intent records an activity start on the application, from which
        // MainActivity is built next.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // TvActivity is built from the intent MainActivity started, so it gets whatever action
        // MainActivity passed on.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("updates", ReflectionHelpers.getField(tv, "screen"));
    }

    /**
     * snapshot can throw a checked exception; wrapping it lets the BooleanSupplier lambdas call
     * it.
     */
    private static JSONObject snapshot(AppUpdates updates) {
        try { return updates.snapshot(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static boolean busy(AppUpdates updates) {
        // busy is an AtomicBoolean read by reflection, so the test sees the worker thread's latest
        // value.
        return ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getField(updates, "busy").get();
    }

    @Test public void releaseRules() throws Exception {
        // A release of code 37 for package p that needs SDK 21 or above.
        JSONObject release = new JSONObject().put("sha256", "a".repeat(64)).put("size", 10).put("code", 37)
                .put("version", "1").put("package", "p").put("min_sdk", 21);
        // The arguments after the JSON are the installed code, the device SDK and the package:
        // installed 36 passes, 37 is refused as not newer, SDK 20 is below min_sdk 21, and package
        // q does not match p.
        assertEquals(37, UpdateRelease.parse(release, 36, 35, "p").code);
        assertNull(UpdateRelease.parse(release, 37, 35, "p"));
        assertNull(UpdateRelease.parse(release, 36, 20, "p"));
        assertNull(UpdateRelease.parse(release, 36, 35, "q"));
        // The parsed release written back with json() must parse again to the same code.
        assertEquals(37, UpdateRelease.parse(UpdateRelease.parse(release, 36, 35, "p").json(), 36, 35, "p").code);
    }

    @Test public void transportRefusesNon2xx() throws Exception {
        StandIn.startForThisJvm();
        try {
            // A path the server does not have must end in IOException whose message holds the
            // status, not in a returned body.
            UpdateTransport.get("https://updates.example/client-updates/tv/apk/missing", UpdateTransport.builder().build(), null, "test");
            fail();
        } catch (IOException expected) {
            assertEquals("Сервер обновлений ответил 404", expected.getMessage());
        }
    }
}
