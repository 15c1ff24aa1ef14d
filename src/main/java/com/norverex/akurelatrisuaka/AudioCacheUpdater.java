/*
 * Records a finished download in a cache map and saves that map. onHandleIntent takes the
 * registered map for AUDIO_CACHE_FILENAME, or else reads the file, then pins the KEY item, sets it
 * to DOWNLOADED and writes the file through AudioCacheSaver.write. It then broadcasts SAVED or
 * ERROR, carrying back KEY, PATH and the autoplay extras, and leaves the foreground.
 */
package com.norverex.akurelatrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache it was started in, when that is no longer the
 * service's current cache, writes that cache's file and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored before the service goes to the foreground.
        if ((intent == null) || !"com.norverex.akurelatrisuaka.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.KEY");
        String action = "com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map if there is one, else the one in the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, a fresh empty map is used, and the write below
                    // creates the file.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The item is pinned before its status is set. obtain in setPinned adds the item and
            // trims with it exempt, and once pinned it is never trimmed, so its downloaded file is
            // not deleted to make room.
            cache.setPinned(key, true);
            // A map that was read from the file or newly made has no status listener, so for it
            // this change is only saved.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            action = "com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norverex.akurelatrisuaka.extra.KEY", key);
        result.putExtra("com.norverex.akurelatrisuaka.extra.PATH", intent.getStringExtra("com.norverex.akurelatrisuaka.extra.PATH"));
        result.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", false));
        result.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
