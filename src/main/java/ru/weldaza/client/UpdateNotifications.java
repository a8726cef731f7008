/*
 * Posts a single update notification when a release is available or ready to install, and
 * schedules the periodic job that runs update checks. showNow checks the state, the allowed
 * result, a dismissed version code and a stored fingerprint, so each release and state pair alerts
 * at most once; show wraps it and drops runtime failures. The notification opens MainActivity with
 * the OPEN action, and cancel removes it by the same fixed ID.
 */
package ru.weldaza.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class UpdateNotifications {
    static final String OPEN = "ru.weldaza.OPEN_UPDATES";
    static final String CHANNEL = "weldaza_updates";
    private static final int ID = 602;
    private static final int JOB = 603;

    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        // A missing channel counts as allowed because showNow creates it; only a channel the user
        // set to no importance blocks posting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || manager.getNotificationChannel(CHANNEL) == null
                || manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A job already pending under this ID is left alone, so repeated calls keep the existing
        // schedule instead of restarting its period.
        if (scheduler.getPendingJob(JOB) != null) return;
        // Runs every six hours with a one-hour flex window, on any network, and persists across
        // reboots.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6L * 60 * 60 * 1000, 60L * 60 * 1000)
                .setPersisted(true)
                .build());
    }

    static void show(Context context, UpdateRelease release, String state) {
        try {
            showNow(context, release, state);
        } catch (RuntimeException ignored) {
            // Notification failures are ignored.
        }
    }

    private static void showNow(Context context, UpdateRelease release, String state) {
        if (release == null || (!"available".equals(state) && !"ready".equals(state)) || !allowed(context)) return;
        SharedPreferences store = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // A release the user dismissed is skipped, matched by its version code.
        if (store.getLong("dismissed", 0) == release.code) return;
        // For code 42 in state ready, the fingerprint is 42:ready, so moving from available to
        // ready notifies again but repeating a state does not.
        String fingerprint = release.code + ":" + state;
        if (fingerprint.equals(store.getString("notification", ""))) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Обновления WR VPN", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Новые версии приложения и готовность к установке");
            // Creating a channel that already exists keeps the user's importance setting, so this
            // call runs before every post.
            manager.createNotificationChannel(channel);
        }
        // Request code ID with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required when targeting API 31 and above.
        PendingIntent open = PendingIntent.getActivity(context, ID, new Intent(context, MainActivity.class)
                        .setAction(OPEN)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = "ready".equals(state) ? "WR VPN · обновление готово" : "Новая версия WR VPN";
        String text = "Версия " + release.version + " · " + ("ready".equals(state) ? "Нажми, чтобы установить" : "Посмотри, что нового");
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_tile)
                .setColor(0xffbba8f2)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text + (release.notes.isEmpty() ? "" : "\n\n" + release.notes)))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .addAction(new Notification.Action.Builder(android.R.drawable.stat_sys_download, "Открыть обновление", open).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && TvActivity.isTv(context)) {
            builder.extend(new Notification.TvExtender());
        }
        manager.notify(ID, builder.build());
        // The fingerprint is saved only after notify returns, so a failed post is retried on the
        // next call.
        store.edit().putString("notification", fingerprint).apply();
    }

    static void cancel(Context context) {
        // Cancelling leaves the stored fingerprint in place, so the same release and state will
        // not be posted again.
        context.getSystemService(NotificationManager.class).cancel(ID);
    }
}
