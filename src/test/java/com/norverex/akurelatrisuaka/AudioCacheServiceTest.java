/*
 * Drives AudioCacheService through the intents it accepts and checks the broadcasts, files and
 * item states it leaves behind. setUp starts an HTTP server on a free loopback port and registers
 * one local receiver that records every cache broadcast into broadcasts. Tests send commands
 * through start, which gives each one a new start id. They then call await, which runs any
 * services started meanwhile and drains the main looper until the wanted broadcast arrives.
 * saveCacheFile leaves a saved cache file, a newly created service and an empty broadcast list for
 * the tests that need one.
 */
package com.norverex.akurelatrisuaka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * AudioCacheService's jobs; the test plays the system's part for the services it starts, and a
 * server on 127.0.0.1 serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.norverex.akurelatrisuaka.AudioCache.action.";
    private static final String BROADCAST = "com.norverex.akurelatrisuaka.AudioCache.broadcast.";
    private static final String EXTRA = "com.norverex.akurelatrisuaka.extra.";
    /**
     * The server returns these bytes for every path that does not start with /page, including the
     * 404 answer, and downloaded files are compared with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private Application application;
    private HttpServer server;
    /**
     * Filled on the main looper by receiver, in the order the broadcasts were sent; tests clear it
     * when only later broadcasts should count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * saveCacheFile replaces the controller, so service must always be read again from it
     * afterwards.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented before each command, so the ids run 1, 2, 3 as the system would hand them out.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url reads the real port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing answers 404 with an audio body and /page answers 200 with an HTML type, so
            // each case fails on a different check and both must end in ERROR.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach broadcasts, so awaiting any other action always times
        // out.
        for (String name : new String[] {"SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "ERROR", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // The loader's LOADED broadcast uses its own prefix and needs its own entry.
        filter.addAction("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.LOADED");
        // An intent that carries a category matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // The service is only created; no command runs until a test calls start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test.
        controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            // Returns the first match, so an earlier broadcast with the same action hides later
            // ones unless the list was cleared.
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Runs the services that were started, as the system would, until the broadcast comes.
     */
    private Intent await(String action) throws Exception {
        return await(() -> received(action));
    }

    private <T> T await(Callable<T> condition) throws Exception {
        // At most 1000 rounds with a 10 ms pause each, so a missing broadcast fails after roughly
        // 10 s plus the time the rounds take.
        for (int i = 0; i < 1000; i++) {
            Intent intent;
            // Robolectric only records startService calls; this loop builds and runs each recorded
            // service in order. Each one is a new instance, so start id 1 is enough, and every
            // started intent must name a component or getComponent returns null.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            // LocalBroadcastManager delivers through a main-thread handler, so receiver sees
            // nothing until the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            // A result counts when it is non-null and not Boolean.FALSE, so the same loop can wait
            // for an Intent or for a Boolean condition.
            if ((result != null) && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(10);
        }
        fail("timed out");
        // Never reached, because fail throws; the compiler still needs a return.
        return null;
    }

    /**
     * Gathers the STATUS extras sent for one url in the order they arrived, for example QUEUED,
     * DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /** Downloads and saves an item into the given cache file, then restarts the service. */
    private void saveCacheFile(String url, String filename) throws Exception {
        start(download(url));
        await(BROADCAST + "DOWNLOADED");
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename));
        await(BROADCAST + "SAVED");
        // The destroyed service is replaced by a newly created one, and broadcasts are cleared so
        // later awaits match only what comes after the save.
        controller.destroy();
        AudioCacheService.registerCache(filename, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts.clear();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = url("song.mp3");
        // Sending this pending intent puts an ordinary broadcast with action test.PLAY on the
        // application, outside the local manager; the check further on finds it through the
        // shadow.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(download(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The service has already gone to the foreground right after the command, before any
        // download work runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Intent downloaded = await(BROADCAST + "DOWNLOADED");

        String path = service.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Exactly these three statuses, in this order, must have been sent for the url.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.getItem(url).pinned);
        assertEquals("test.PLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download of the same url answers ALREADY_IN_CACHE with the same path and leaves
        // the foreground state stopped.
        start(download(url));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAPageOrAnHttpErrorAnswersError() throws Exception {
        for (String url : new String[] {url("page.mp3"), url("missing.mp3")}) {
            // Cleared each round so that the DOWNLOADED check only covers this url.
            broadcasts.clear();
            start(download(url));
            await(BROADCAST + "ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            // A failed download must leave no file at the item's path.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertNull(received(BROADCAST + "DOWNLOADED"));
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = url("delete.mp3");
        start(download(url));
        await(BROADCAST + "DOWNLOADED");
        String path = service.getItemPath(url);

        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Delete removes the file but keeps the item, now READY and no longer pinned.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void saveWritesTheCacheFileAndLoadReadsItBack() throws Exception {
        String url = url("saved.mp3");
        start(download(url));
        await(BROADCAST + "DOWNLOADED");

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job3.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("job3.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("job3.cache").exists());
        // Nothing changed since: no second save.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job3.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // await drained the queue of started services, so anything started by the second save
        // would show up here.
        assertNull(shadowOf(application).getNextStartedService());

        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "job3.cache"));
        await("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCache("job3.cache");
        // Loading builds its own map instead of handing back the service's live cache.
        assertNotSame(service.cache, loaded);
        assertTrue(loaded.isCached(url));

        // A cache file that was never written answers ERROR.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        await(BROADCAST + "ERROR");
    }

    @Test
    public void boundClientSwitchesToAnotherCacheFile() throws Exception {
        String url = url("switch.mp3");
        saveCacheFile(url, "job4.cache");
        // onBind returns a ServiceBinder whose getService gives a bound client the running service
        // itself.
        @SuppressWarnings("unchecked")
        AudioCacheService client = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(application, AudioCacheService.class))).getService();

        client.switchCache("job4.cache", false);
        // Set before the switch has finished loading, this item must still be present after
        // LOADED.
        client.setItemStatus("other", CacheItem.Status.QUEUED);

        assertEquals("job4.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(client.hasItem(url));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(url).status);
        assertTrue(new File(client.getItemPath(url)).exists());
        assertTrue(client.isItemLoaded("other"));
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnCacheFile() throws Exception {
        String url = url("late.mp3");
        // job5a.cache was never saved, so this switch answers ERROR first; the test waits for it
        // so it cannot be confused with a later broadcast.
        service.switchCache("job5a.cache", false);
        await(BROADCAST + "ERROR");
        service.downloadItem(url);
        // The switch comes while the download is still running, so the result must go to the cache
        // that was current when the download started.
        service.switchCache("job5b.cache", false);

        await(BROADCAST + "DOWNLOADED");

        assertFalse(service.isItemLoaded(url));
        // Reads the file straight from disk to show the finished download was written into
        // job5a.cache, pinned.
        AudioCacheMap written = AudioCacheLoader.read(application, "job5a.cache");
        assertTrue(written.isCached(url));
        assertTrue(written.getItem(url).pinned);
    }

    @Test
    public void mergeAndDeleteLoadMergesTheFileIntoTheCurrentCache() throws Exception {
        String url = url("merged.mp3");
        saveCacheFile(url, "job6.cache");
        service.setItemStatus("current", CacheItem.Status.QUEUED);

        // Starts the loader directly with MERGE_AND_DELETE rather than going through a switch.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "job6.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        await(BROADCAST + "LOADED");
        assertTrue(service.isItemLoaded("current"));
        assertTrue(service.isItemLoaded(url));
        assertNull(AudioCacheService.getCache("job6.cache"));
        // The file may be deleted after LOADED is sent, so the test waits on a Boolean condition
        // instead of checking once.
        await(() -> !application.getFileStreamPath("job6.cache").exists());
    }

    @Test
    public void pastCapacityTheOldestUnpinnedFileIsDeleted() throws Exception {
        service.setItemStatus("pinned", CacheItem.Status.READY);
        service.setItemPinned("pinned", true);
        service.setItemStatus("oldest", CacheItem.Status.DOWNLOADED);
        File file = new File(service.getItemPath("oldest"));
        // The cache directory may not exist yet, and the empty file has to exist for its deletion
        // to be seen.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        // Starting at 2 counts pinned and oldest, so the cache holds exactly defaultCacheSize
        // items; with a size of 10, item2 to item9 make 8, and 8 + 2 = 10.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.Status.QUEUED);
        }
        // The item past capacity must evict oldest, the only unpinned item with a downloaded file,
        // and keep the pinned one.
        service.setItemStatus("one too many", CacheItem.Status.QUEUED);

        assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemLoaded("oldest"));
        assertTrue(service.isItemLoaded("pinned"));
    }
}
