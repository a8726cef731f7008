/*
 * The app's start here: Robolectric is its host. It starts the stand-in server of stubs/ in this
 * JVM, launches TvActivity with the launcher intent and plays the steps file given by -Dsteps, one
 * step a line (see the README). After each step it prints the top screen's shown texts, the last
 * started intent and the posted notifications.
 */
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Activities the app opened, newest first; top() treats the head as the shown screen after
     * dropping finished ones.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The single WeldaZaService that every service start in follow() goes to; null when none runs
     * or after it stopped itself.
     */
    Service service;
    /**
     * The last intent the app started, its own or not, printed after each step.
     */
    Intent last;
    /**
     * The app's last start for result, answered by a result step together with asker, the activity
     * that made it.
     */
    ShadowActivity.IntentForResult asked;
    Activity asker;
    /** The text of the last QR code shown; a post step puts its #fragment where it says $QR. */
    String qr = "";
    /** The code of the last posted reply; a type step puts it where it says $CODE. */
    String code = "";
    /**
     * For screens launched from a for-result request, that request, so top() can pass their result
     * to the screen below once they finish.
     */
    final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> returns = new HashMap<>();
    /** The permission requests already answered by a result step. */
    final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    @Test public void start() throws Exception {
        StandIn.startForThisJvm();
        host.Patch.allow();
        host.Wifi.online();
        // Started with the Leanback launcher category, like a TV launcher would start the app.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("ru.weldaza.client", "ru.weldaza.client.TvActivity"));
        settle(500);
        show("start");
        String file = System.getProperty("steps");
        // With no steps file only the start screen is printed.
        if (file == null) return;
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Blank lines and lines starting with # are skipped; each step is trimmed, played,
            // given 200 ms to settle and then printed.
            if (line.isBlank() || line.startsWith("#")) continue;
            step(line.trim());
            settle(200);
            show(line.trim());
        }
    }

    Activity top() {
        // Pops finished or destroyed screens but never the last one; a popped screen started for a
        // result hands its result code and data to the screen now under it, found by calling top()
        // again so a chain of finished screens unwinds from the newest.
        while (screens.size() > 1 && (screens.peek().get().isFinishing() || screens.peek().get().isDestroyed())) {
            ShadowActivity.IntentForResult forResult = returns.remove(screens.peek());
            ShadowActivity done = shadowOf(screens.pop().get());
            if (forResult != null) shadowOf(top()).receiveResult(forResult.intent, done.getResultCode(), done.getResultIntent());
        }
        return screens.peek().get();
    }

    void launch(Intent intent) {
        // An intent for the class already on top goes to it as a new intent, much like singleTop;
        // any other intent builds a new instance by class name and pushes it.
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().getClass().getName().equals(intent.getComponent().getClassName()) && screen.get() == top()) {
                screen.newIntent(intent);
                return;
            }
        }
        try {
            // The class must be on this JVM's classpath; an unknown name ends the run with
            // IllegalStateException.
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    void step(String line) throws Exception {
        // The first word picks the action and the rest of the line is its argument, empty when
        // there is none.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Application app = RuntimeEnvironment.getApplication();
        switch (words[0]) {
            case "click": click(rest); break;
            case "type": {
                View root = root();
                // Types into the focused EditText of the dialog or screen, else the first shown
                // one; $CODE becomes the code from the last post reply.
                EditText field = root.findFocus() instanceof EditText ? (EditText) root.findFocus() : first(root);
                field.setText(rest.replace("$CODE", code));
                break;
            }
            case "key": {
                Activity top = top();
                // BACK goes to onBackPressed only while no dialog shows; otherwise, and for any
                // other key, a down and up pair goes to the root view, e.g. key DPAD_DOWN sends
                // KEYCODE_DPAD_DOWN. The local code here is the key code, not the field.
                if ("BACK".equals(rest) && !dialogShown()) { top.onBackPressed(); break; }
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest);
                root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                root().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "wait": settle(Long.parseLong(rest)); break;
            // intent and share name TvActivity explicitly, so launch can match it against the
            // screen on top by class name.
            case "intent": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClassName(app, "ru.weldaza.client.TvActivity")); break;
            case "share": launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest).setClassName(app, "ru.weldaza.client.TvActivity")); break;
            case "open": {
                String[] parts = rest.split(" ");
                Intent intent = new Intent().setClassName(app, "ru.weldaza.client." + parts[0]);
                // open takes an activity's simple name, then key=value string extras; the split
                // keeps any further = in the value, so open Name a=b=c puts extra a with value
                // b=c.
                for (int i = 1; i < parts.length; i++) { String[] pair = parts[i].split("=", 2); intent.putExtra(pair[0], pair[1]); }
                launch(intent);
                break;
            }
            case "tile": {
                // Each tile step builds a fresh tile service and runs only its onClick.
                Service tile = Robolectric.buildService(ru.weldaza.client.WeldaZaTile.class).create().get();
                ((android.service.quicksettings.TileService) tile).onClick();
                break;
            }
            case "boot": new ru.weldaza.client.BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "copy": app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", rest)); break;
            case "camera": host.Camera.show(rest); break;
            case "install": { String[] parts = rest.split(" ", 2); host.Apps.install(parts[0], parts[1]); break; }
            case "job": {
                // Runs every pending scheduled job once, each in a newly built service, with
                // parameters carrying the job's id and extras.
                for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                    @SuppressWarnings("unchecked") Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
                    Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                }
                break;
            }
            case "tap": {
                // Sends the content intent of the first notification whose title and text, joined
                // by a space, contain the argument; the activity it starts is picked up by the
                // next settle.
                for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                    if ((notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(rest)) {
                        notification.contentIntent.send();
                        return;
                    }
                throw new IllegalStateException("no notification with text: " + rest);
            }
            case "result": {
                String[] parts = rest.split(" ", 2);
                // A permission request not yet answered comes first: OK grants all of its
                // permissions, any other word denies them.
                ShadowActivity.PermissionsRequest permission = shadowOf(top()).getLastRequestedPermission();
                // answered.add is false for a request already answered, so a later result step
                // goes on to answer the pending activity result.
                if (permission != null && answered.add(permission)) {
                    int[] grants = new int[permission.requestedPermissions.length];
                    Arrays.fill(grants, "OK".equals(parts[0]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if ("OK".equals(parts[0])) shadowOf(app).grantPermissions(permission.requestedPermissions);
                    top().onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, grants);
                    break;
                }
                Intent data = new Intent();
                // A second word naming a regular file is served as a content URI; any other text
                // goes both as EXTRA_TEXT and as SCAN_RESULT.
                if (parts.length > 1) {
                    if (Files.isRegularFile(Paths.get(parts[1]))) {
                        Uri uri = Uri.parse("content://start/" + Paths.get(parts[1]).getFileName());
                        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(parts[1]));
                        data.setData(uri);
                    } else data.putExtra(Intent.EXTRA_TEXT, parts[1]).putExtra("SCAN_RESULT", parts[1]);
                }
                // VpnService.prepare returns an intent while VPN consent is missing and null once
                // it is given.
                Intent consent = VpnService.prepare(app);
                // The system remembers a granted VPN consent.
                if ("OK".equals(parts[0]) && consent != null && consent.filterEquals(asked.intent)) ShadowVpnService.setPrepareResult(null);
                // Screens above the asker, such as one opened for this request, are finished and
                // dropped without passing their own results before the asker receives this one.
                while (top() != asker && screens.size() > 1) { returns.remove(screens.peek()); screens.pop().get().finish(); }
                shadowOf(asker).receiveResult(asked.intent, "OK".equals(parts[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            case "post": {
                String[] parts = rest.split(" ", 2);
                HttpURLConnection connection = (HttpURLConnection) new URL(parts[0]).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // $QR becomes the last QR text after its first #; a text with no # is used whole,
                // since indexOf gives -1 and substring(0) keeps everything; with no JSON given the
                // body is {}.
                try (OutputStream out = connection.getOutputStream()) { out.write((parts.length > 1 ? parts[1] : "{}").replace("$QR", qr.substring(qr.indexOf('#') + 1)).getBytes(StandardCharsets.UTF_8)); }
                int status = connection.getResponseCode();
                // Replies of 400 and above are read from the error stream.
                byte[] reply = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
                String text = new String(reply, StandardCharsets.UTF_8);
                System.out.println("posted: " + status + " " + text);
                // A reply containing "code" sets code to its top-level code value as a string, or
                // to empty when the key is only nested.
                if (text.contains("\"code\"")) code = new org.json.JSONObject(text).optString("code");
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Lets background threads and the main looper run for ms, moving the clock with them. */
    void settle(long ms) throws Exception {
        // The do-while runs at least one round, even for 0 ms; the last idle runs tasks already
        // due and a last follow picks up what they started.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Starts what the app started: its own activities and the VPN service. */
    void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult forResult;
        // Drains for-result starts first, remembering each as asked and asker; for the app's own
        // activities it also links the screen just launched to its request in returns.
        while ((forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            asked = forResult;
            asker = top();
            last = forResult.intent;
            // If launch reused the top screen through newIntent, the request is linked to that
            // reused screen.
            if (own(last)) { launch(last); returns.put(screens.peek(), forResult); }
        }
        Intent next;
        // Plain activity starts only update last unless they belong to this app.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            last = next;
            if (own(next)) launch(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Service starts for other packages are dropped.
            if (!own(next)) continue;
            // All service starts share one instance built on the first; once it stops itself it is
            // destroyed and forgotten, so the next start builds a new one.
            if (service == null) service = Robolectric.buildService(ru.weldaza.client.WeldaZaService.class, next).create().get();
            service.onStartCommand(next, 0, 1);
        }
        if (service != null && shadowOf(service).isStoppedBySelf()) { service.onDestroy(); service = null; }
    }

    boolean own(Intent intent) {
        // An intent with no component, an implicit one, never counts as the app's own.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    boolean dialogShown() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing(); }

    /**
     * Key, type and click steps go to a showing dialog before the screen.
     */
    View root() { return dialogShown() ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView(); }

    EditText first(View view) {
        // Depth-first, returning the first shown EditText, or null when none shows.
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = first(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The clickable view, or clickable parent, of the first shown text that is text (whole) or that
     * contains it (else; a text with no clickable parent is given itself).
     */
    View find(View view, String text, boolean whole) {
        // A view that is not shown is skipped with all its children.
        if (!view.isShown()) return null;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (whole ? shown.equals(text) : shown.contains(text))) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            // With whole false a text with no clickable ancestor returns the text view itself;
            // with whole true such a match is passed over and the search goes on into its
            // children.
            if (target.isClickable() || !whole) return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, whole);
            if (found != null) return found;
        }
        return null;
    }

    void click(String text) {
        // An exact match anywhere wins over a partial one: click OK picks a button reading OK
        // before one reading OK later.
        View target = find(root(), text, true);
        if (target == null) target = find(root(), text, false);
        if (target == null) throw new IllegalStateException("no shown view with text: " + text);
        target.performClick();
    }

    void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // Each shown non-empty text is printed tagged as field or button, or untagged; an EditText
        // counts as a field even when clickable.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(view instanceof EditText ? "  [field] " : view.isClickable() ? "  [button] " : "  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof WebView) out.append("  [web] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                // A decoded QR also becomes qr for later post steps; images that are not QR codes
                // throw and are skipped.
                qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
                out.append("  [qr] ").append(qr).append('\n');
            } catch (Exception notQr) { }
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    void show(String step) {
        StringBuilder out = new StringBuilder("== " + step + " -> " + top().getClass().getSimpleName() + "\n");
        // A showing dialog's texts are printed before the screen behind it, then the last started
        // intent and every posted notification's title and text.
        if (dialogShown()) { out.append(" dialog:\n"); texts(root(), out); out.append(" behind it:\n"); }
        texts(top().getWindow().getDecorView(), out);
        if (last != null) out.append(" last started intent: ").append(last).append('\n');
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            out.append(" notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        System.out.println(out);
    }
}
