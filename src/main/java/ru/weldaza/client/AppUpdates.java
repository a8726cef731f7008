/*
 * Keeps this app up to date by itself, through one shared instance that fetches a small release
 * manifest, downloads the APK and installs it with a PackageInstaller session. The APK comes over
 * unmetered Wi-Fi or over the default route. Before install, the download must pass size, SHA-256,
 * package name, version code and signing-certificate checks. Progress lives in volatile fields
 * (status, error, progress, release) that snapshot reports to the UI. A single-thread worker runs
 * all network and install work, and the busy flag lets only one check, download or install run at
 * a time. resume and pause track the visible activity, and resume drives deferred steps; installer
 * broadcasts come back through result.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Status strings used here are idle, checking, available, downloading, ready, preparing,
 * permission, installing and error; callers only see them through snapshot.
 */
final class AppUpdates {
    /**
     * Created lazily and guarded by the synchronized get, so every caller shares the same prefs,
     * files and busy flag.
     */
    private static AppUpdates instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final File directory;
    /**
     * Holds only a file that passed verifyApk; a ready file whose length equals the release size
     * is what marks the state as ready.
     */
    private final File ready;
    /**
     * Receives the bytes while downloading and is renamed onto ready only after every check
     * passes, so a half-written file never sits at the ready path.
     */
    private final File part;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet by check, download and install, and released in each job's
     * finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile String status = "idle";
    private volatile String error = "";
    private volatile int progress;
    private volatile UpdateRelease release;
    private volatile boolean foreground;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so the next resume retries
     * install or reports the missing permission.
     */
    private volatile boolean installRequested;
    /**
     * Set by download(network, true) so that a finished download goes straight into install while
     * the app is in the foreground.
     */
    private volatile boolean installWhenReady;
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * An installer or settings intent that could not be shown because no activity was in front;
     * resume launches it later.
     */
    private volatile Intent confirmation;

    static synchronized AppUpdates get(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity.
        if (instance == null) instance = new AppUpdates(context.getApplicationContext());
        return instance;
    }

    private AppUpdates(Context context) {
        this.context = context;
        UpdateNotifications.schedule(context);
        prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), "updates");
        directory.mkdirs();
        ready = new File(directory, "verified.apk");
        part = new File(directory, "download.apk");
        // Partial downloads left behind by a killed process can't be resumed, so they are
        // discarded on start, along with a second partial-file name.
        part.delete();
        new File(directory, "download.part").delete();
        try {
            // Restores the saved release and re-evaluates it against the installed version code;
            // ready is chosen only when the verified file's length matches, e.g. size 20,000,000
            // with a 20,000,000-byte file, and otherwise the state is available.
            release = UpdateRelease.parse(new JSONObject(prefs.getString("release", "{}")), installed(), Build.VERSION.SDK_INT, context.getPackageName());
            if (release == null) clearFiles();
            else status = ready.isFile() && ready.length() == release.size ? "ready" : "available";
        } catch (Exception e) {
            // Unreadable saved JSON or a failed package lookup drops everything, so the next check
            // starts from scratch.
            clearFiles();
        }
    }

    private long installed() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases only expose the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void clearFiles() {
        ready.delete();
        part.delete();
        // apply writes asynchronously; the in-memory preference value is updated at once.
        prefs.edit().remove("release").apply();
    }

    /**
     * Reads release into a local once, so every field below describes the same release even if the
     * worker replaces it meanwhile; dismissed is true only while the stored code equals this
     * release's code, so a newer release shows again.
     */
    JSONObject snapshot() throws Exception {
        UpdateRelease current = release;
        return new JSONObject()
                .put("current", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .put("status", status)
                .put("version", current == null ? "" : current.version)
                .put("code", current == null ? 0L : current.code)
                .put("size", current == null ? 0L : current.size)
                .put("notes", current == null ? "" : current.notes)
                .put("progress", progress)
                .put("error", error)
                .put("notifications", UpdateNotifications.allowed(context))
                .put("auto_download", prefs.getBoolean("auto_download", true))
                .put("dismissed", current != null && prefs.getLong("dismissed", 0) == current.code)
                .put("checked_at", prefs.getLong("checked_at", 0));
    }

    /**
     * Only one branch runs per resume, in this priority: return from the permission screen, a
     * pending install-after-download, a held confirmation intent, a periodic check, then
     * auto-download.
     */
    void resume(Activity current) {
        activity = new WeakReference<>(current);
        foreground = true;
        UpdateNotifications.show(context, release, status);
        if (installRequested) {
            installRequested = false;
            // The user came back from settings without granting the permission, so the file stays
            // ready and the error explains what to allow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                status = "ready";
                error = "Разреши установку обновлений WR VPN в настройках Android";
            } else install();
        } else if (installWhenReady && "ready".equals(status)) {
            installWhenReady = false;
            install();
        } else if (confirmation != null) {
            Intent pending = confirmation;
            confirmation = null;
            launch(pending);
        } else if (!"installing".equals(status)
                && System.currentTimeMillis() - prefs.getLong("checked_at", 0) > 6 * 60 * 60 * 1000L
                && System.currentTimeMillis() - prefs.getLong("check_attempt_at", 0) > 60_000L) {
            check(false);
        } else if (release != null
                && "available".equals(status)
                && prefs.getBoolean("auto_download", true)
                && (!release.sha.equals(prefs.getString("failed_sha", ""))
                || System.currentTimeMillis() - prefs.getLong("failed_at", 0) > 24 * 60 * 60 * 1000L)) {
            Network network = unmeteredWifi();
            // Without a validated, unmetered, non-VPN Wi-Fi network, nothing is downloaded on this
            // resume.
            if (network != null) download(network);
        }
    }

    void pause() {
        foreground = false;
        // With the reference cleared and foreground false, launch stores intents in confirmation
        // instead of starting them.
        activity.clear();
    }

    /**
     * With a network, both sockets and DNS are bound to it so traffic bypasses the default route.
     * With null, the default client is used and WeldaZaService.updateTunnel() is handed to
     * UpdateTransport.get.
     */
    private Response open(String path, Network network) throws Exception {
        OkHttpClient.Builder builder = UpdateTransport.builder();
        if (network != null) {
            builder.socketFactory(network.getSocketFactory())
                    .dns(host -> Arrays.asList(network.getAllByName(host)));
        }
        return UpdateTransport.get(
                "https://updates.example/client-updates/" + UpdateRelease.channel(context.getPackageName()) + path,
                builder.build(),
                network == null ? WeldaZaService.updateTunnel() : null,
                "WELDAZA-Updates/0.18.8-tv Android"
        );
    }

    /**
     * Returns the first Wi-Fi network that is unmetered, validated, not a VPN and has internet;
     * any exception or no match gives null.
     */
    private Network unmeteredWifi() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null
                        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return network;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    void check(boolean manual) {
        check(manual, () -> {
        });
    }

    void check(boolean manual, Runnable done) {
        // Even when the check is skipped because an install is running or another job holds busy,
        // done still runs, so callers waiting on it are released.
        if ("installing".equals(status) || !busy.compareAndSet(false, true)) {
            done.run();
            return;
        }
        status = "checking";
        error = "";
        // Stamped before the work starts, so the 60-second throttle in resume also covers checks
        // that fail.
        prefs.edit().putLong("check_attempt_at", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            Network unmetered = null;
            try {
                JSONObject manifest;
                // Runs through the default route (null network), because a check may happen on any
                // connection.
                try (Response response = open("/stable", null);
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                     InputStream stream = response.body().byteStream()) {
                    byte[] chunk = new byte[2048];
                    int count;
                    while ((count = stream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, count);
                        // Bounds the manifest at 16 KiB: the read aborts once the buffer passes
                        // 16,384 bytes, and checkError then gives its generic message.
                        if (buffer.size() > 16 * 1024) throw new IOException();
                    }
                    manifest = new JSONObject(buffer.toString("UTF-8"));
                }
                UpdateRelease latest = UpdateRelease.parse(manifest.optJSONObject("latest"), installed(), Build.VERSION.SDK_INT, context.getPackageName());
                // No applicable release means any saved release, files and notification are
                // dropped.
                if (latest == null) {
                    release = null;
                    clearFiles();
                    status = "idle";
                    UpdateNotifications.cancel(context);
                } else {
                    // A different sha means a different build, so any earlier download no longer
                    // matches and is deleted.
                    if (release == null || !latest.sha.equals(release.sha)) {
                        ready.delete();
                        part.delete();
                    }
                    release = latest;
                    prefs.edit().putString("release", latest.json().toString()).apply();
                    status = ready.exists() && ready.length() == latest.size ? "ready" : "available";
                    // Auto-download is limited to automatic checks while in the foreground. Only
                    // the network is chosen here; the download starts after the finally block,
                    // because download would fail to claim busy while this job still held it.
                    if (!manual && foreground && "available".equals(status)
                            && prefs.getBoolean("auto_download", true)
                            && (!latest.sha.equals(prefs.getString("failed_sha", ""))
                            || System.currentTimeMillis() - prefs.getLong("failed_at", 0) > 24 * 60 * 60 * 1000L)) {
                        unmetered = unmeteredWifi();
                    }
                }
                prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                // On failure a known release keeps its ready or available state; error is reported
                // only when no release is known.
                status = release == null ? "error" : ready.exists() ? "ready" : "available";
                error = checkError(e);
                ConnectionTrace.add("update", -1, "https", 0L, ConnectionTrace.failure(e));
            } finally {
                busy.set(false);
                UpdateNotifications.show(context, release, status);
                done.run();
            }
            if (unmetered != null) download(unmetered);
        });
    }

    void download(Network unmetered) {
        download(unmetered, false);
    }

    /**
     * A null network sends the download over the default route; installAfter arms installWhenReady
     * for when verification succeeds.
     */
    void download(Network unmetered, boolean installAfter) {
        UpdateRelease target = release;
        if (target == null || !busy.compareAndSet(false, true)) return;
        installWhenReady = installAfter;
        status = "downloading";
        error = "";
        progress = 0;
        worker.execute(() -> {
            try (Response response = open("/apk/" + target.sha, unmetered)) {
                // contentLength is -1 when the server sends no length; then only the running total
                // below guards the size.
                long declared = response.body().contentLength();
                if (declared >= 0 && declared != target.size) throw new IOException("Размер файла обновления не совпал с описанием");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream stream = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] chunk = new byte[32768];
                    int count;
                    while ((count = stream.read(chunk)) != -1) {
                        total += count;
                        // Aborts as soon as the stream passes the declared size or 128 MiB
                        // (134,217,728 bytes), so an oversized body never fills the disk.
                        if (total > target.size || total > 128L * 1024 * 1024) throw new IOException();
                        out.write(chunk, 0, count);
                        digest.update(chunk, 0, count);
                        // Whole percent of the declared size, e.g. 5,000,000 of 20,000,000 bytes
                        // gives 25.
                        progress = (int) (total * 100 / target.size);
                    }
                    // Flushes the file to disk before the rename, so ready never points at data
                    // that was not fully written.
                    out.getFD().sync();
                }
                if (total != target.size) throw new IOException("Обновление скачалось не полностью. Повтори загрузку");
                if (!target.sha.equals(hex(digest.digest()))) throw new IOException("Контрольная сумма обновления не совпала. Повтори загрузку");
                // Reads the file back from disk and checks package identity and signer, not only
                // the streamed hash.
                verifyApk(part, target);
                if (ready.exists()) ready.delete();
                if (!part.renameTo(ready)) throw new IOException();
                status = "ready";
                progress = 100;
                UpdateNotifications.show(context, release, status);
            } catch (Exception e) {
                part.delete();
                ready.delete();
                status = "available";
                installWhenReady = false;
                error = downloadError(e);
                // Records the failed sha and time, which resume and check use to hold back
                // auto-download of the same build for 24 hours.
                prefs.edit().putString("failed_sha", target.sha).putLong("failed_at", System.currentTimeMillis()).apply();
            } finally {
                busy.set(false);
            }
            // Runs after busy is released so install can claim it; install also rechecks
            // foreground and the file.
            if (installWhenReady && foreground && "ready".equals(status)) {
                installWhenReady = false;
                install();
            }
        });
    }

    /**
     * Lowercase hex with two digits per byte; & 255 turns a signed byte into 0..255, e.g. -1
     * becomes ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }

    /**
     * Prefers the current signers from signingInfo on API 28 and later, falling back to the legacy
     * signatures array. Exactly one signer is required, so multi-signer APKs are rejected.
     */
    private String fingerprint(PackageInfo info) throws Exception {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        }
        if (signatures == null || signatures.length == 0) signatures = info.signatures;
        if (signatures == null || signatures.length != 1) {
            throw new IOException("Android не смог прочитать подпись APK");
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    private void verifyApk(File file, UpdateRelease target) throws Exception {
        if (!file.isFile() || file.length() != target.size) throw new IOException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] chunk = new byte[32768];
            int count;
            while ((count = stream.read(chunk)) != -1) digest.update(chunk, 0, count);
        }
        if (!target.sha.equals(hex(digest.digest()))) throw new IOException();
        PackageManager manager = context.getPackageManager();
        // The same flags are used for the archive and for the installed package, so both
        // fingerprints come from comparable signature data.
        int flags = UpdateCompat.signatureFlags(Build.VERSION.SDK_INT);
        PackageInfo download = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        long code = download == null ? 0L
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? download.getLongVersionCode() : download.versionCode;
        if (download == null) throw new IOException("Android не распознал APK обновления");
        // The version must equal the manifest code and be higher than the installed one, which
        // rejects downgrades and reinstalls of the same build.
        if (!context.getPackageName().equals(download.packageName)
                || code != target.code
                || code <= installed()) throw new IOException("APK предназначен для другой программы или версии");
        // SHA-256 of the expected signing certificate
        if (!"5c10b33cb272ba30ec1aac0cee1382e5d9dbcda8158b2a010004a6177f38e4f4".equals(fingerprint(download))
                || !fingerprint(installed).equals(fingerprint(download))) {
            // Reached when the downloaded signer differs from the pinned fingerprint or from the
            // installed app's own signer; both must match.
            throw new IOException("Подпись обновления не совпала с WR VPN");
        }
    }

    /**
     * Skipped without a release, without a ready file, or while another job holds busy.
     */
    void install() {
        if (release == null || !ready.exists() || !busy.compareAndSet(false, true)) return;
        status = "preparing";
        error = "";
        worker.execute(() -> {
            try {
                try {
                    // Verified again because the ready file may have sat on disk since the
                    // download; a file that fails is deleted and must be fetched again.
                    verifyApk(ready, release);
                } catch (Exception e) {
                    ready.delete();
                    status = "available";
                    error = "Файл обновления не прошёл проверку. Скачай его заново";
                    return;
                }
                // The installer needs a visible activity for its prompts, so in the background the
                // file just stays ready.
                if (!foreground) {
                    status = "ready";
                    return;
                }
                // From Android 8 the app needs the per-app unknown-sources permission. The
                // settings screen is opened and installRequested makes the next resume continue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                    status = "permission";
                    installRequested = true;
                    launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())));
                    return;
                }
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                // A session left by an earlier attempt is abandoned first; errors are ignored
                // because that session may already be gone.
                int previous = prefs.getInt("session_id", -1);
                if (previous >= 0) {
                    try {
                        installer.abandonSession(previous);
                    } catch (Exception ignored) {
                    }
                }
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(context.getPackageName());
                params.setSize(ready.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Forces the system confirmation prompt on Android 12 and later instead of a
                    // silent update.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                int number = installer.createSession(params);
                // Stored so result ignores broadcasts that belong to any other session.
                prefs.edit().putInt("session_id", number).apply();
                try (PackageInstaller.Session session = installer.openSession(number)) {
                    // The write streams must be closed before the session is committed
                    try (InputStream input = new FileInputStream(ready);
                         OutputStream out = session.openWrite("app.apk", 0, ready.length())) {
                        byte[] chunk = new byte[32768];
                        int count;
                        while ((count = input.read(chunk)) != -1) out.write(chunk, 0, count);
                        session.fsync(out);
                    }
                    // The session number in both the data URI and the request code makes each
                    // PendingIntent distinct, so FLAG_UPDATE_CURRENT never overwrites another
                    // session's extras.
                    Intent callbackIntent = new Intent(context, UpdateReceiver.class)
                            .setAction("ru.weldaza.UPDATE_STATUS")
                            .putExtra("wr_session", number)
                            .setData(Uri.parse("weldaza-update://session/" + number));
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // On Android 12 and later the callback must be mutable, or the installer
                    // cannot add its status extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                    PendingIntent callback = PendingIntent.getBroadcast(context, number, callbackIntent, flags);
                    // Set before commit, so a broadcast arriving quickly sees installing; if
                    // commit throws, the catch puts the state back to ready.
                    status = "installing";
                    session.commit(callback.getIntentSender());
                }
            } catch (Exception e) {
                status = "ready";
                error = "Не удалось начать установку. Попробуй ещё раз";
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Maps check failures to user messages by exception type; anything unrecognised, such as the
     * manifest size abort, gets the generic text.
     */
    static String checkError(Exception e) {
        if (e instanceof UnknownHostException)
            return "Сервер обновлений не найден. Подключи VPN или попробуй другую сеть";
        if (e instanceof SSLException)
            return "Не удалось проверить защищённое соединение. Проверь дату и время телефона";
        if (e instanceof SocketTimeoutException || e instanceof ConnectException)
            return "Сервер обновлений не отвечает. Подключи VPN и повтори проверку";
        return "Не удалось проверить обновления. Проверь подключение или скачай новую версию с сайта WR VPN";
    }

    static String downloadError(Exception e) {
        if (e instanceof SocketTimeoutException)
            return "Загрузка прервалась: сервер долго не отвечал. Повтори загрузку";
        if (e instanceof UnknownHostException)
            return "Нет доступа к серверу обновлений. Проверь сеть";
        String message = e.getMessage();
        // Passes through the Russian messages this code throws in download and verifyApk, detected
        // by a Cyrillic letter and a length under 240. Other messages, and the null message from a
        // failed rename, get the generic text.
        if (message != null && message.length() < 240 && message.matches("[\\s\\S]*[А-Яа-я][\\s\\S]*"))
            return message;
        return "Не удалось загрузить обновление. Проверь сеть и свободное место";
    }

    /**
     * Starts activities only on the main thread and only with a live, unfinished foreground
     * activity; otherwise the intent waits in confirmation for resume.
     */
    private void launch(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity current = activity.get();
            if (foreground && current != null && !current.isFinishing()) {
                try {
                    current.startActivity(intent);
                } catch (Exception e) {
                    status = "ready";
                    installRequested = false;
                    error = "Android не открыл установку. Попробуй ещё раз";
                }
            } else {
                confirmation = intent;
                status = "ready";
            }
        });
    }

    void result(Intent intent) {
        // Defaults of -2 and -1 ensure a broadcast without the extra never matches, even when no
        // session id is stored.
        if (intent.getIntExtra("wr_session", -2) != prefs.getInt("session_id", -1)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The system hands back its own confirmation intent, which must be shown to the user
        // before the install proceeds.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                this.status = "ready";
            } else if (foreground) {
                launch(confirm);
            } else {
                confirmation = confirm;
                this.status = "ready";
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            this.status = "idle";
            release = null;
            clearFiles();
            prefs.edit().remove("session_id").apply();
        } else {
            this.status = "ready";
            // Failures other than an abort keep the verified file, so install can be retried
            // without downloading again.
            error = status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "Установка отменена"
                    : "Android не установил обновление. Проверь свободное место и скачай APK для своего устройства";
        }
    }

    /**
     * Every command answers with a fresh snapshot; update.state only reads it. Download and
     * install start in the background, so the snapshot shows their starting state. update.settings
     * throws when auto_download is missing from data.
     */
    JSONObject action(String command, JSONObject data) throws Exception {
        switch (command) {
            case "update.state" -> {
            }
            case "update.check" -> check(true);
            case "update.download" -> download(null, true);
            case "update.install" -> install();
            case "update.settings" -> prefs.edit().putBoolean("auto_download", data.getBoolean("auto_download")).apply();
            case "update.dismiss" -> {
                UpdateNotifications.cancel(context);
                if (release != null) prefs.edit().putLong("dismissed", release.code).apply();
            }
            case "update.notifications" -> new Handler(Looper.getMainLooper()).post(() -> {
                Activity current = activity.get();
                if (current == null || current.isFinishing()) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && current.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Android 13 and later needs the runtime notification permission; once it is
                    // granted, this command opens the app's notification settings instead.
                    current.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 33);
                } else {
                    current.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
                }
            });
            // Unknown commands fail with an IOException instead of returning a snapshot.
            default -> throw new IOException("Команда недоступна");
        }
        return snapshot();
    }
}
