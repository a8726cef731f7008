/*
 * The account screen, built in code like TvActivity: one button for each action AccountController
 * handles, one field for the request body (JSON, empty means {}), and the reply as text. It also
 * lists and saves the apps left out of the tunnel (AppBypass) and opens the web cabinet by section.
 * On a TV the launcher and OPEN_UPDATES intents go on to TvActivity. read and friendly serve the
 * whole app.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each entry in ACTIONS becomes one button, in this order. Its name goes unchanged to
 * AccountController.handle together with the parsed body, so the names must match what handle
 * accepts.
 */
public class MainActivity extends Activity {
    private static final String[] ACTIONS = {"view", "renew", "slot", "paymentOpen", "paymentReset", "share", "partnerIssue",
            "partnerInvite", "friends", "qr", "bonusAuto", "bonusApply", "rename", "removeDevice", "pickImage", "files", "clearFiles",
            "sendSupport", "ticket", "ticketImage", "identity", "identityStart", "identityOpen", "identityPoll", "identityRefresh",
            "identityLogout", "roles", "roleChange", "tvCode", "diagnostics", "diagnosticsShare", "legal"};
    private static final String[] SECTIONS = {"overview", "renew", "referral", "partner", "devices", "support", "history"};
    /**
     * A single thread runs every button's work one call at a time, in click order, off the main
     * thread. Replies come back through ui, because only the main thread may touch reply.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AccountController controller;
    private EditText body;
    private TextView reply;

    /**
     * Reads the stream to its end and decodes it as UTF-8. The stream is not closed here, so the
     * caller still owns it.
     */
    static String read(InputStream input) throws IOException { return new String(input.readAllBytes(), StandardCharsets.UTF_8); }

    /** The app's own Russian messages pass through; anything else becomes a plain hint. */
    static String friendly(Exception e) {
        // Both network cases are checked before the message, so a timeout or unknown host always
        // gets its fixed hint even when its own message is in Russian.
        if (e instanceof SocketTimeoutException) return "Сервер долго не отвечает. Попробуй ещё раз";
        if (e instanceof UnknownHostException) return "Нет соединения с сервером. Проверь сеть";
        String message = e.getMessage();
        // A message is kept only when it is non-null, shorter than 240 chars and holds at least
        // one letter in А-Я or а-я. The [\s\S]* ends let matches() accept messages that span
        // several lines.
        if (message != null && message.length() < 240 && message.matches("[\\s\\S]*[А-Яа-я][\\s\\S]*")) return message;
        return "Что-то пошло не так. Попробуй ещё раз";
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String action = getIntent().getAction();
        // Only the launcher and OPEN_UPDATES actions hand off on a TV, so other intents such as a
        // VIEW link still build this screen. The copied intent keeps the original data and extras.
        // The return comes before the controller is created, so the fields stay null in the
        // handed-off instance.
        if (TvActivity.isTv(this) && (Intent.ACTION_MAIN.equals(action) || "ru.weldaza.OPEN_UPDATES".equals(action))) {
            startActivity(new Intent(getIntent()).setClass(this, TvActivity.class));
            finish();
            return;
        }
        controller = new AccountController(this);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        body = new EditText(this);
        body.setHint("{}");
        reply = new TextView(this);
        shell.addView(body);
        shell.addView(reply);
        // request() is called inside the Call, so the body is read when the io thread runs it. A
        // malformed body then shows up as friendly text instead of throwing on the main thread.
        for (String name : ACTIONS) shell.addView(button(name, () -> run(() -> controller.handle(name, request()))));
        shell.addView(button("apps", () -> run(() -> AppBypass.list(this))));
        // Unlike request(), appsSave parses the body as a JSON array with no {} default, so an
        // empty body fails and shows the generic hint. After saving, it lists the apps again,
        // which shows the stored result.
        shell.addView(button("appsSave", () -> run(() -> { AppBypass.save(this, new JSONArray(body.getText().toString())); return AppBypass.list(this); })));
        // Cabinet buttons start CabinetActivity straight away on the main thread and never go
        // through io or reply.
        for (String section : SECTIONS) shell.addView(button("cabinet " + section, () -> startActivity(new Intent(this, CabinetActivity.class).putExtra("section", section))));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(shell);
        setContentView(scroll);
    }

    /**
     * A Call returns the JSON to show, and any exception it throws becomes the reply text through
     * friendly.
     */
    private interface Call { JSONObject run() throws Exception; }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * An empty or blank body becomes {}. Any text that is not a JSON object throws JSONException.
     */
    private JSONObject request() throws Exception {
        String text = body.getText().toString().trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private void run(Call call) {
        io.execute(() -> {
            String text;
            // toString(2) indents the reply by two spaces per level. The text is copied into shown
            // because the posted lambda needs an effectively final value.
            try { text = call.run().toString(2); } catch (Exception e) { text = friendly(e); }
            String shown = text;
            ui.post(() -> reply.setText(shown));
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful result for request code 71 that carries data is handled. The URI is
        // added to controller.media on the io thread and the media view becomes the reply; any
        // other result is ignored.
        if (request == 71 && result == RESULT_OK && data != null) run(() -> { controller.media.add(this, data.getData()); return controller.media.view(); });
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running call and drops queued ones, so no work outlives the
        // screen.
        io.shutdownNow();
        super.onDestroy();
    }
}
