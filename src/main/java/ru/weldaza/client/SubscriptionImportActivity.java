/*
 * Shows a screen offering four ways to get a subscription link (clipboard, camera scan, an image
 * file, or typed text) and returns the extracted token to the caller. Every route ends in
 * complete. It checks the raw text with SubscriptionLink.token. On success it sets RESULT_OK with
 * the token in EXTRA_TEXT and finishes; on failure it only updates the message line so the user
 * can try another route. Image decoding runs on one background thread: busy blocks button taps
 * meanwhile, and alive stops late callbacks after destruction.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubscriptionImportActivity extends Activity {
    /**
     * Request code the caller matches in its own onActivityResult; IMAGE and CAMERA are the codes
     * this activity uses for its own child requests.
     */
    static final int REQUEST = 73;
    static final int IMAGE = 74;
    static final int CAMERA = 75;

    /**
     * Single-thread executor, so image reads run one at a time off the UI thread; it is shut down
     * in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private TextView message;
    /**
     * True while an image decode runs; button taps are ignored until the result is posted back on
     * the UI thread.
     */
    private boolean busy;
    /**
     * Import method to start automatically; it is reset to empty after it runs so a later focus
     * change does not repeat it.
     */
    private String pending = "";
    /**
     * Set false in onDestroy so callbacks that arrive late neither set a result nor write to the
     * view.
     */
    private boolean alive = true;

    /**
     * Starts this screen for a result with REQUEST; pending may be clipboard, camera, image or
     * manual, and any other value only shows the choices.
     */
    static void open(Activity activity, String pending) {
        activity.startActivityForResult(new Intent(activity, SubscriptionImportActivity.class)
                .putExtra("method", pending), REQUEST);
    }

    /**
     * Converts dp to pixels, rounding half up through the + .5f before the int cast, e.g. 25 dp at
     * density 1.5 gives 37.5 + 0.5 = 38 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps this window out of screenshots and screen recordings while links are
        // shown or typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.rgb(8, 11, 26));
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(26), dp(24), dp(24));
        root.setBackgroundColor(Color.rgb(8, 11, 26));
        scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText("Добавить подписку");
        title.setTextSize(25); title.setTextColor(Color.WHITE); root.addView(title);
        message = new TextView(this);
        message.setText("Выбери удобный способ. QR обрабатывается на этом устройстве.");
        message.setTextColor(Color.rgb(177, 185, 217));
        message.setPadding(0, dp(14), 0, dp(20)); root.addView(message);
        button("Из буфера обмена", this::clipboard);
        // The camera button is added only when the device reports a camera; camera() checks again
        // because pending can also reach it.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) button("Сканировать QR камерой", this::camera);
        button("QR с изображения", this::image);
        button("Ввести ссылку вручную", this::manual);
        button("Отмена", this::finish);
        // The requested import method is started once the window gets focus
        if (state == null) pending = getIntent().getStringExtra("method");
    }

    /**
     * Adds a full-width button 58 dp tall; the click guard drops taps while busy so no second
     * import starts during an image decode.
     */
    private void button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(58));
        p.bottomMargin = dp(10); root.addView(b, p);
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Copies and clears pending before dispatch so each method runs at most once; an unknown
        // name matches no case and does nothing.
        if (!has || pending == null || pending.isEmpty()) return;
        String next = pending; pending = "";
        switch (next) {
            case "clipboard" -> clipboard();
            case "camera" -> camera();
            case "image" -> image();
            case "manual" -> manual();
        }
    }

    /**
     * Writes only while alive, since background callbacks can arrive after the activity is gone.
     */
    private void error(String text) { if (alive) message.setText(text); }

    /**
     * Any exception from token, including one for a null raw value, becomes one generic message; a
     * result is set only while alive.
     */
    private void complete(String raw) {
        try {
            String token = SubscriptionLink.token(raw);
            if (alive) {
                setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, token));
                finish();
            }
        } catch (Exception ex) {
            error("Не найдена ссылка подписки WR VPN. Выбери другой способ или вставь ссылку вручную.");
        }
    }

    /**
     * Only the first clip item is read: its text is preferred, then its URI as a string, so a link
     * copied as a URI still works.
     */
    private void clipboard() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData data = manager.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) { error("Буфер обмена пуст. Скопируй ссылку в кабинете WR VPN."); return; }
        ClipData.Item item = data.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null) complete(text.toString());
        else if (item.getUri() != null) complete(item.getUri().toString());
        else error("В буфере нет ссылки подписки.");
    }

    private void camera() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            error("На устройстве нет камеры. Используй QR с картинки или перенос с телефона.");
            return;
        }
        // Opens the in-app QrCameraActivity under CAMERA; a RuntimeException from starting it
        // becomes a message instead of a crash.
        try { startActivityForResult(new Intent(this, QrCameraActivity.class), CAMERA); }
        catch (RuntimeException ex) {
            error("Не удалось открыть сканер. Можно добавить QR с изображения или вставить ссылку.");
        }
    }

    private void image() {
        try {
            // The system document picker is limited to openable images, and the chosen Uri comes
            // back to onActivityResult under IMAGE.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), IMAGE);
        } catch (ActivityNotFoundException ex) {
            error("На устройстве нет приложения для выбора изображения. Используй камеру или ручной ввод.");
        }
    }

    private void manual() {
        EditText input = new EditText(this); input.setSingleLine(false); input.setMaxLines(4);
        input.setHint("Ссылка подписки WR VPN");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The positive button hands the typed text to complete; if it is rejected the dialog is
        // already closed and the error shows on the screen.
        new AlertDialog.Builder(this).setTitle("Ссылка подписки").setView(input)
                .setNegativeButton("Отмена", null).setPositiveButton("Добавить", (d, w) -> complete(input.getText().toString()))
                .show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Order matters: CAMERA results are handled first, then IntentIntegrator may claim a
        // scanner result, and only then is IMAGE considered.
        if (request == CAMERA) {
            // The scanned text arrives in EXTRA_TEXT; if it is missing, null reaches complete and
            // is reported as not found.
            if (result == RESULT_OK && data != null) complete(data.getStringExtra(Intent.EXTRA_TEXT));
            else error("Сканирование закрыто. Можно выбрать другой способ добавления.");
            return;
        }
        IntentResult qr = IntentIntegrator.parseActivityResult(request, result, data);
        if (qr != null) {
            if (qr.getContents() != null) complete(qr.getContents());
            else error("Сканирование отменено. Можно выбрать другой способ.");
            return;
        }
        // A cancelled or empty pick returns silently and leaves the screen unchanged.
        if (request != IMAGE || result != RESULT_OK || data == null || data.getData() == null) return;
        // busy is set here and cleared only inside the callbacks posted with runOnUiThread, so it
        // is only touched on the main thread.
        Uri source = data.getData(); busy = true; message.setText("Читаем QR…");
        io.execute(() -> {
            try {
                String text = decode(source);
                runOnUiThread(() -> { busy = false; complete(text); });
            } catch (Exception ex) {
                runOnUiThread(() -> { busy = false; error("Не удалось прочитать QR. Выбери чёткое изображение или вставь ссылку вручную."); });
            }
        });
    }

    /**
     * Reads the whole stream into memory, checks the dimensions without decoding pixels, decodes a
     * downsampled bitmap, and passes its ARGB pixels to QrDecode.pixels.
     */
    private String decode(Uri uri) throws Exception {
        byte[] raw;
        try (InputStream in = getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (in == null) throw new java.io.IOException();
            byte[] part = new byte[8192]; int read;
            // Reject files larger than 20 MiB
            while ((read = in.read(part)) != -1) { out.write(part, 0, read);
                // Checked after each 8 KiB chunk, so reading stops soon after the limit is passed
                // instead of buffering the whole file.
                if (out.size() > 20 * 1024 * 1024) throw new java.io.IOException(); }
            raw = out.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        // Sizes of zero or less mean the bytes are not a decodable image; the long product avoids
        // int overflow, e.g. 20000 × 20000 = 400 million pixels is rejected.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                (long) bounds.outWidth * bounds.outHeight > 100_000_000L) throw new java.io.IOException();
        // Downsample so that the longer side is at most 2048 pixels
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
        Bitmap full = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
        if (full == null) throw new java.io.IOException();
        int width = full.getWidth(), height = full.getHeight(); int[] pixels = new int[width * height];
        // The bitmap is recycled in finally once its pixels are copied, even if getPixels throws.
        try { full.getPixels(pixels, 0, width, 0, 0, width, height); } finally { full.recycle(); }
        return QrDecode.pixels(pixels, width, height);
    }

    /**
     * shutdownNow interrupts a running decode, and alive set false keeps any callback already
     * posted from acting.
     */
    @Override public void onDestroy() { alive = false; io.shutdownNow(); super.onDestroy(); }
}
