/*
 * Saves a registered audio cache map to private storage on a background worker. onHandleIntent
 * looks the map up by the FILENAME extra through AudioCacheService.getCache, writes it with write
 * and reports by local broadcast with that file name. AudioCacheUpdater calls startForeground and
 * write in the same way. The worker holds a foreground notification while it runs and drops it
 * after broadcasting.
 */
package com.norverex.akurelatrisuaka;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a worker goes to the foreground on the "audio_cache"
     * channel from Android O on.
     */
    static void startForeground(Service service) {
        // Below Android O nothing is shown, and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            // The notification id is a resource id, so the saver and the updater use the same
            // notification.
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any previous contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Called before any work, because a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(this);
        String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
        // ERROR is the default; it remains when no map is registered or the write fails.
        String action = "com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = "com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // true also removes the notification.
        stopForeground(true);
    }
}
