/*
 * Drives PlaylistManager, a started service, through its action intents and checks the broadcasts
 * it sends, the shared current playlist and the status it stores in preferences. setUp clears the
 * current playlist and AudioService.playlist, both of which are static and would otherwise carry
 * over between tests. It also registers one receiver for the manager's broadcasts. Each run call
 * builds a new manager, starts it with the given intents in order and waits for one broadcast.
 * Every controller is kept so that tearDown can destroy it. playlist builds a two-track sample,
 * and assertSamePlaylist compares playlists field by field, because one read back from a file is a
 * different object.
 */
package com.norverex.akurelatrisuaka;

import static com.norverex.akurelatrisuaka.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Runs the playlist manager's jobs, and then its error paths, through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.norverex.akurelatrisuaka.PlaylistManager.extra.";
    /**
     * Only these broadcast names are registered, so run can only wait for one of them.
     */
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private Application context;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept in the order run was called, so controllers.get(0) belongs to the first run of a test.
     */
    private final List<ServiceController<PlaylistManager>>
            controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        // The manager's broadcasts carry CATEGORY_DEFAULT, which the filter must name to match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : BROADCASTS) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        Playlist saved = playlist();
        // PlaylistLoader.save writes the playlist as JSON into the app's files under this name.
        new Playlist.PlaylistLoader(saved).save(context, "saved.json");
        Intent loaded = run("PLAYLIST_LOADED", createLoadIntent(context, "saved.json"));
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, getCurrentPlaylist());
        // A load hands the same object to AudioService, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        // A finished load is stored as FRESH.
        assertEquals(LoadStatus.FRESH, readStatus(context));
    }

    @Test
    public void expandsCurrentPlaylistAndSavesIt() throws Exception {
        Playlist base = playlist();
        setCurrentPlaylist(base);
        // Only the titles array varies between calls; the other arrays are always the default
        // track resources.
        run("PLAYLIST_SAVED", expandIntent(R.array.default_track_titles)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"));
        // run cleared received first, and EXPANDED is sent before SAVED, so it is the first entry.
        assertEquals(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.default_track_files);
        // Expansion replaces the track list with the resource arrays, one track per entry of the
        // files array, in the same order.
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = expanded.tracks.get(i);
            assertEquals(files[i], track.file);
            assertEquals(res.getStringArray(R.array.default_track_titles)[i], track.title);
            assertEquals(res.getStringArray(R.array.default_track_descriptions)[i],
                    track.description);
            assertEquals(res.getStringArray(R.array.default_track_types)[i], track.type);
        }
        // The id, position, progress, completed count and last-played time all carry over from the
        // base playlist.
        assertEquals(base.id, expanded.id);
        assertEquals(base.currentTrack, expanded.currentTrack);
        assertEquals(base.progress, expanded.progress);
        assertEquals(base.completedTracks, expanded.completedTracks);
        assertEquals(base.lastPlayed, expanded.lastPlayed);
        assertEquals(LoadStatus.SAVED, readStatus(context));
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        Intent done = run("PLAYLIST_SAVED", action("SAVE").putExtra(EXTRA + "FILENAME", "round.json"));
        assertEquals("round.json", done.getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist makes the later load the only possible source of what is
        // compared.
        setCurrentPlaylist(null);
        run("PLAYLIST_LOADED", createLoadIntent(context, "round.json"));
        assertSamePlaylist(saved, getCurrentPlaylist());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, "saved.json");
        // CANCEL reaches the manager before the load does, so the load ends in an ERROR broadcast
        // instead of PLAYLIST_LOADED.
        Intent error = run("ERROR", action("CANCEL"), createLoadIntent(context, "saved.json"));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
        // After a cancel, the manager stops itself.
        assertTrue(shadowOf(controllers.get(0).get()).isStoppedBySelf());

        Playlist base = playlist();
        setCurrentPlaylist(base);
        // A second manager, controllers.get(1), handles the cancelled expansion, which leaves the
        // base playlist in place.
        error = run("ERROR", action("CANCEL"), expandIntent(R.array.default_track_titles));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, readStatus(context));
        assertSame(base, getCurrentPlaylist());
        assertTrue(shadowOf(controllers.get(1).get()).isStoppedBySelf());
    }

    @Test
    public void statusReadersReportLastStatus() throws Exception {
        // Before any operation has stored a status, the reader gives UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, readStatus(context));
        setCurrentPlaylist(playlist());
        run("PLAYLIST_SAVED", action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(LoadStatus.SAVED, readStatus(context));
        // A finished SAVED status makes all three readers answer false.
        assertReaders(false, false, false);
        // An operation that never ended (the process died) leaves its in-progress status.
        persistStatus(LoadStatus.LOADING);
        // LOADING counts only for loading-or-expanding, SAVING only for saving-or-expanding, and
        // EXPANDING counts for all three.
        assertReaders(false, true, false);
        persistStatus(LoadStatus.SAVING);
        assertReaders(false, false, true);
        persistStatus(LoadStatus.EXPANDING);
        assertReaders(true, true, true);
    }

    @Test
    public void loadErrors() throws Exception {
        // A missing file answers PLAYLIST_NOT_LOADED, not ERROR, and names the file.
        Intent missing = run("PLAYLIST_NOT_LOADED", createLoadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));

        new Playlist.PlaylistLoader(playlist()).save(context, "old.json");
        // The pause makes the file at least 5 ms old, older than the 1 ms MAX_AGE given below, so
        // the load reports STALE.
        Thread.sleep(5);
        Intent stale = run("PLAYLIST_NOT_LOADED", createLoadIntent(context, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The file holds JSON cut off after its first key, so parsing it fails with ERROR_LOADING.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Intent broken = run("PLAYLIST_NOT_LOADED", createLoadIntent(context, "broken.json"));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));

        // An empty filename answers ERROR rather than PLAYLIST_NOT_LOADED, and neither the current
        // playlist nor AudioService.playlist is set.
        Intent empty = run("ERROR", createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        // Expanding when no playlist is current fails with ERROR_EXPANDING.
        Intent noPlaylist = run("ERROR", expandIntent(R.array.default_track_titles));
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));

        Playlist base = playlist();
        setCurrentPlaylist(base);
        // A framework array of another length than the default tracks.
        Intent mismatch = run("ERROR", expandIntent(android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", mismatch.getStringExtra(EXTRA + "STATUS"));
        // The failed expansion still names the playlist it worked on and leaves it as the current
        // one.
        assertEquals("pl-1", mismatch.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(base, getCurrentPlaylist());

        // A SAVE without a FILENAME extra fails, and the ERROR_SAVING status is stored.
        Intent noFilename = run("ERROR", action("SAVE"));
        assertEquals("ERROR_SAVING", noFilename.getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_SAVING, readStatus(context));
    }

    /**
     * Starts a new manager with the intents in turn and waits, at most 5 s, for the named
     * broadcast, which it returns. Broadcasts received before it stay in {@link #received}.
     */
    private Intent run(String broadcast, Intent... intents) throws InterruptedException {
        // Cleared first, so only broadcasts sent during this run can be returned.
        received.clear();
        // The first intent is also the service's own intent; every intent is then sent as a
        // command with start ids 1 to n.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class,
                        intents[0]).create();
        controllers.add(controller);
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        String expected = getActionPrefix() + "broadcast." + broadcast;
        // 500 rounds of 10 ms make up the 5 s limit; each round runs the main looper so local
        // broadcasts get delivered.
        for (int waited = 0; waited < 5000; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (expected.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("No " + broadcast + " broadcast; received " + received);
        return null;
    }

    private Intent action(String name) {
        // An explicit intent that names PlaylistManager, with no data URI.
        return new Intent(getActionPrefix() + "action." + name, null, context,
                PlaylistManager.class);
    }

    private Intent expandIntent(int titlesResId) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.default_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.default_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.default_track_types);
    }

    private static Playlist playlist() {
        Playlist.PlaylistLoader data = new Playlist.PlaylistLoader();
        data.id = "pl-1";
        data.title = "Walks";
        data.tracks.add(new Playlist.Track("a.mp3", "A", "The first", "music"));
        data.tracks.add(new Playlist.Track("b.mp3", "B", "The second", "speech"));
        data.currentTrack = 1;
        data.progress = 42000L;
        data.completedTracks = 1;
        data.lastPlayed = 1585553263000L;
        // The second argument is null; only the loaded fields matter to these tests.
        return new Playlist(data, null);
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.currentTrack, actual.currentTrack);
        assertEquals(expected.progress, actual.progress);
        assertEquals(expected.completedTracks, actual.completedTracks);
        assertEquals(expected.lastPlayed, actual.lastPlayed);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track want = expected.tracks.get(i);
            Playlist.Track got = actual.tracks.get(i);
            assertEquals(want.file, got.file);
            assertEquals(want.title, got.title);
            assertEquals(want.description, got.description);
            assertEquals(want.type, got.type);
        }
    }

    /** Stores a status as the manager does, under its preferences file and "STATUS" key. */
    private void persistStatus(LoadStatus status) {
        context.getSharedPreferences(
                "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    /**
     * The arguments follow the reader order: expanding, loading-or-expanding, saving-or-expanding.
     */
    private void assertReaders(boolean expanding, boolean loadingOrExpanding,
                               boolean savingOrExpanding) {
        assertEquals(expanding, isExpanding(context));
        assertEquals(loadingOrExpanding, isLoadingOrExpanding(context));
        assertEquals(savingOrExpanding, isSavingOrExpanding(context));
    }
}
