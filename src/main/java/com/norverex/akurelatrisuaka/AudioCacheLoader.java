/*
 * Loads a saved audio cache map off the main thread. onHandleIntent reads the private file named
 * in the FILENAME extra through read, hands the map to AudioCacheService.registerCache and reports
 * the outcome by local broadcast. That broadcast carries back the file name and the request's
 * MERGE_AND_DELETE flag, which this class only passes on. AudioCacheUpdater also calls read when
 * no map is registered.
 */
package com.norverex.akurelatrisuaka;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a cache map, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The cache map in the file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map gets the service's default size and no delete listener, so files trimmed while
        // reading are deleted without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
        String action;
        try {
            // Registration happens only when read succeeds; on either exception nothing is
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
            action = "com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", filename);
        result.putExtra("com.norverex.akurelatrisuaka.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
