/*
 * Runs a foreground service that keeps book downloads and installs going while showing one ongoing
 * notification with a title and a 0–100 progress bar. Callers start it with beginDownload, which
 * passes the title and percent as intent extras to onStartCommand. That method creates the
 * low-importance channel on API 26+, promotes the service to the foreground, and only then sets
 * the shared running flag. updateProgress reposts the same notification id while that flag is set
 * and does nothing otherwise. onDestroy clears the flag, so progress calls made before the start
 * completes or after stopService are dropped.
 */
package com.mivitor.myuptodate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps book downloads and installs running in the background, showing their title and percent
 * in an ongoing notification.
 */
public class DownloadForegroundService extends Service {
    private static final String CHANNEL_ID = "book_downloads";
    private static final int NOTIFICATION_ID = 4101;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PERCENT = "percent";

    /**
     * Shared between the static helpers and the service instance; volatile so that a write from
     * onStartCommand or onDestroy is seen by updateProgress on any thread.
     */
    private static volatile boolean running = false;

    public static void beginDownload(Context context, String downloadId, String title, int percent) {
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PERCENT, percent);
        // On API 26+ startForegroundService obliges the service to call startForeground promptly,
        // which onStartCommand does on every start. Repeated calls reach the running instance and
        // replace its notification.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void updateProgress(Context context, String downloadId, String title, int percent) {
        if (!running) {
            return;
        }
        // Posting under NOTIFICATION_ID replaces the foreground notification in place rather than
        // adding a second one.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(context, title, percent));
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, DownloadForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null title, which is shown as the default string, and 0 percent.
        String title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        int percent = intent == null ? 0 : intent.getIntExtra(EXTRA_PERCENT, 0);
        // Creating a channel whose id already exists only updates its name and description, so
        // repeating this on each start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.download_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.download_notification_channel_desc));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The data-sync type is passed on API 29+ and 0 on older versions.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(this, title, percent),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        // Set after startForeground, so updateProgress posts only once the foreground notification
        // has been shown.
        running = true;
        // NOT_STICKY: if the process is killed the system does not recreate the service, and the
        // flag stays false until the next beginDownload.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static Notification buildNotification(Context context, String title, int percent) {
        // Clamps to 0..100 so out-of-range input still draws a valid bar, e.g. 140 becomes 100 and
        // -5 becomes 0; the same clamped value fills the text.
        int clamped = Math.max(0, Math.min(100, percent));
        // Ongoing and alert-once, so each progress repost updates silently and cannot be swiped
        // away; a null or empty title shows the default string.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title == null || title.isEmpty()
                ? context.getString(R.string.download_notification_title_default)
                : title)
            .setContentText(context.getString(R.string.download_notification_progress, clamped))
            .setProgress(100, clamped, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build();
    }
}
