/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a LoadStatus kept in private shared
 * preferences. onHandleIntent dispatches by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand feeds the shared current playlist and four
 * string-array resources to Playlist.PlaylistExpander, and save writes the current playlist back
 * out. The static currentPlaylist is the state the three operations share, so expand and save
 * depend on an earlier load or setCurrentPlaylist. A cancel request arrives through onStartCommand
 * on the main thread, marks the running loader or expander and stops the service. The static
 * readers answer status questions from preferences, so they need no service instance.
 */
package com.norverex.akurelatrisuaka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading requests in a
 * background thread.<br />
 * Calls can be made to:<br />
 * <ul>
 * <li>load a playlist asynchronously.</li>
 * <li>expand the currently loaded playlist asynchronously. The default tracks for the playlist
 * are used to expand the basic playlist to a more usable version.</li>
 * <li>save the currently loaded playlist asynchronously.</li>
 * </ul>
 */
public class PlaylistManager extends IntentService {
    /** This can be used during playlist loading and saving, for example, to know where we are. */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /** Used to send local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;
    /** The PlaylistLoader object, which loads or saves a playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** The PlaylistExpander object, which expands a playlist. */
    private volatile Playlist.PlaylistExpander expander;
    /** A flag that allows cancelling an operation. */
    private volatile boolean cancelled;
    /** Holds a reference to the currently loaded playlist. */
    private static Playlist currentPlaylist;


    // region Accessors

    public static String getActionPrefix() {
        // The action constants below are this prefix followed by "action." or "broadcast."; the
        // extra names use a shorter prefix and do not start with it.
        return "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.";
    }

    /**
     * Creates a LoadIntent given a file name.
     * @param context The context.
     * @param filename The filename, not null or empty.
     * @return The intent, which can be used to start the service, pass parameters and to check
     * the intent for matching other methods in the class.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // ACTION_LOAD is private, so this factory is how the rest of the package builds a load
        // request; naming the class makes the intent explicit, so it is delivered only to this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        // onHandleIntent rejects a null or empty filename at once with ERROR_LOADING and an ERROR
        // broadcast.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        // Static, so the playlist is shared across the process; load and expand replace it before
        // broadcasting success.
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist without touching the persisted status, so a later expand or
     * save works on whatever is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it answers without a service
        // instance; after an operation ends it reflects the final status, not EXPANDING.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * A persisted SAVING returns false here and true from isSavingOrExpanding, while EXPANDING
     * returns true from both; UNKNOWN and any finished status return false from each.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. The stored value is an enum name, so renaming
     * a LoadStatus constant makes valueOf throw IllegalArgumentException for a value stored under
     * the old name.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus ret = LoadStatus.UNKNOWN;
        // Must use the same preferences file name and "STATUS" key as saveStatus and setStatus.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            ret = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return ret;
    }

    // endregion Accessors

    // region Private and package level functionality

    /**
     * Called by IntentService loading support. Cancellable. This method is called from within
     * onHandleIntent(). Performs the actual basic loading of the specified playlist.
     * @param filename Name of the playlist file.
     * @param maxAgeMilliSecs The max age in milliseconds for the local file, above which the
     *                        playlist counts as stale. Not checked if 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stays null when the load is cancelled, fails, is stale, or throws; the caller learns
        // which case happened only from the status field set below.
        Playlist playlist = null;
        // Kept in the field before loading starts, so onStartCommand and onDestroy, running on the
        // main thread, can mark this loader cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from when the request started, not
                // from after a slow read.
                long startTime = System.currentTimeMillis();
                // Reads the named file into the loader; its state and timestamp are checked after
                // it returns.
                loader.load(this, filename);
                // On cancel or FAILED the method returns null without touching the status, which
                // stays as the caller set it (LOADING).
                if (!loader.isCancelled() && loader.state
                        != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Age is start time minus the file's timestamp: with a max age of 86400000 ms
                    // (one day), a file 90000000 ms old is stale. A timestamp later than the start
                    // gives a negative age and also counts as stale.
                    long playlistAgeMilliSecs = startTime - loader.timestamp;
                    // With maxAgeMilliSecs 0, as createLoadIntent sends, every age passes, even a
                    // negative one.
                    if (maxAgeMilliSecs > 0 &&
                            (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        // A stale file yields a null playlist, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(LoadStatus.STALE);
                    } else {
                        // The status becomes FRESH and the audio service is notified here, before
                        // onHandleIntent checks the cancel flags.
                        playlist = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; a missing file then reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Called by IntentService support in onHandleIntent(). Performs the expansion of the
     * specified playlist, using the default tracks specified in the app's string resource
     * files. Cancellable.
     * @param basePlaylist The input playlist.
     * @param playlistSaveFilename The filename to use if the playlist is to be saved.
     * @param filesResId Default track files list resource ID.
     * @param titlesResId Default track titles list resource ID.
     * @param descriptionsResId Default track descriptions list resource ID.
     * @param typeFlagsResId Default track type flags list resource ID.
     * @param saveAfterExpanding If true will save the playlist after expanding. A filename is
     *                           also specified (see playlistSaveFilename).
     */
    private void expandPlaylist(final Playlist basePlaylist, String playlistSaveFilename,
                                int filesResId,
                                int titlesResId, int descriptionsResId, int typeFlagsResId,
                                boolean saveAfterExpanding) {
        // Kept for the error broadcasts below, which report the base playlist's ID rather than any
        // ID the expanded playlist might carry.
        final String oldPlaylistId = basePlaylist.id;
        Playlist expandedPlaylist = null;
        if (cancelled) {
            // A cancel that arrived before expansion began skips the resources and the expander
            // entirely; the status is set before broadcastError so the broadcast carries
            // CANCELLED_EXPANDING.
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
        } else if (basePlaylist != null) {
            Resources resources;
            if ((resources = getResources()) != null) {
                // Stored in the field so onStartCommand and onDestroy can cancel it from the main
                // thread; the expander starts from the base playlist's ID and title.
                expander = new Playlist.PlaylistExpander(basePlaylist.id,
                        basePlaylist.title);
                if (expander != null) {
                    // Missing resource ID extras arrive as 0; each ID must name a string array
                    // resource or getStringArray throws Resources.NotFoundException.
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    final String[] typeFlags =
                            resources.getStringArray(typeFlagsResId);
                    // Playback position carries over from the base playlist so the expanded one
                    // resumes where it was.
                    this.expander.currentTrack = basePlaylist.currentTrack;
                    this.expander.progress = basePlaylist.progress;
                    this.expander.completedTracks = basePlaylist.completedTracks;
                    this.expander.lastPlayed = basePlaylist.lastPlayed;
                    // setDefaultTracks receives the four arrays together and returns an object
                    // whose expand() builds the new playlist; a null result ends in
                    // ERROR_EXPANDING below.
                    expandedPlaylist = this.expander
                            .setDefaultTracks(files, titles, descriptions, typeFlags).expand();
                }
            }
        }
        // Cancellation is checked after expansion and wins over any result it produced.
        if (expander != null && expander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
        } else if (expandedPlaylist != null) { // *** SUCCESS ***
            setStatus(LoadStatus.EXPANDED);
            // Hand the expanded playlist over to the audio service.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // Send success event
            if (expandedPlaylist != null) {
                // The broadcast carries only the playlist ID; receivers get the playlist itself
                // from getCurrentPlaylist.
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers calling getCurrentPlaylist see the
                // expanded playlist.
                currentPlaylist = expandedPlaylist; // Update shared state...
                // Send back the loaded playlist ID.
                intent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Save playlist if flag is set
            if (saveAfterExpanding) {
                // Saving overwrites the status with SAVING, then SAVED or ERROR_SAVING, so
                // EXPANDED does not stay persisted.
                savePlaylist(expandedPlaylist, playlistSaveFilename);
            }
        } else {
            // Reached when no resources are available or expansion produced no playlist; the base
            // playlist's ID goes with the error.
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
        }
    }

    /**
     * Called by IntentService. Saves a playlist.
     * @param playlist The playlist to save.
     * @param filename The intended filename. If null or empty, an error message will be broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename and an IOException all fall through to the
        // ERROR_SAVING broadcast below; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is persisted before writing, so onDestroy, which checks for SAVING, leaves
            // the loader alone while the file is written.
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field, so a cancel request or onDestroy now acts on this saving
            // loader instead of the one from the last load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                // Sent only after SAVED is persisted, so a receiver calling readStatus sees SAVED
                // rather than SAVING.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        // The filename extra is left out when filename is null.
        broadcastError(filename, null);
    }

    /**
     * Sets the current status and persists it for later checking (can be a pretty long-drawn-out
     * operation, as we're dealing with background services).
     * @param status The status to set.
     */
    private void setStatus(LoadStatus status) {
        // broadcastError reads this field, so setStatus must run before each broadcastError call.
        this.status = status;
        // Both the field and the preference change on the calling thread, which is the worker
        // thread for every caller in this class; the commit blocks until written.
        saveStatus("STATUS", status);
    }

    /**
     * Saves a status value to shared preferences, given a key.
     * @param statusKey The key.
     * @param loadStatus The status.
     */
    private void saveStatus(String statusKey, LoadStatus loadStatus) {
        SharedPreferences settings = getSharedPreferences(
                "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stores the enum name, which readStatus parses back with valueOf.
                editor.putString(statusKey, loadStatus.name());
                // commit() writes to storage before returning, so the status survives the process
                // ending right after.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast for an ERROR event.
     * @param filename The filename to use (if applicable).
     * @param playlistId The playlist ID to use (if applicable).
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last status set, letting receivers tell cancellation apart from loading,
        // expanding and saving errors.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Both extras are optional: load and save errors carry the filename when there is one,
        // expand errors carry the playlist ID, and some errors carry neither.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a PlaylistSaved event.
     * @param filename The filename to use.
     */
    private void broadcastPlaylistSaved(String filename) {
        // savePlaylist calls this only after a successful save with a non-empty filename, so the
        // extra is always present.
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // endregion Private and package level functionality

    // region Constructors

    /**
     * Constructor. Creates the IntentService Worker class with a default name.
     */
    public PlaylistManager() {
        // The name labels the worker thread IntentService creates.
        super("PlaylistManager");
    }

    // endregion Constructors

    // region Static members

    /** Action name for the intent, which specifies asynchronously loading a playlist. */
    private static final String ACTION_LOAD =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.action.LOAD";
    /** Action name for the intent, which specifies expanding the playlist. */
    private static final String ACTION_EXPAND =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.action.EXPAND";
    /** Action name for the intent, which specifies saving the playlist. */
    private static final String ACTION_SAVE =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.action.SAVE";
    /** Action name for the intent, which specifies cancelling current operation. */
    private static final String ACTION_CANCEL =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.action.CANCEL";
    /** Event is sent when a playlist has been read in from file. */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Event is sent when a playlist could not be read in from file, or had load
     * problems. */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Sent when a playlist has been expanded with the default tracks. */
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** For saving a playlist. Used to notify that the last save was successful. */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Sent in case of a playlist loading, expanding or saving error. */
    private static final String ACTION_ERROR =
            "com.norverex.akurelatrisuaka.Audioplayer_1585553263_57df829991.PlaylistManager.broadcast.ERROR";
    /** Extra name for the intent, which specifies the filename of a playlist (optional). */
    private static final String EXTRA_FILENAME =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.FILENAME";
    /** Extra name for the intent, which specifies the files string array resource ID. */
    private static final String EXTRA_FILES_RES_ID =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.FILES_RES_ID";
    /** Extra name for the intent, which specifies the titles string array resource ID. */
    private static final String EXTRA_TITLES_RES_ID =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra name for the intent, which specifies the descriptions string array resource ID. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra name for the intent, which specifies the type flags string array resource ID. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra name for specifying a save after expanding operation. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Extra name for the intent, which specifies the max age in milliseconds of the loaded
     * playlist file. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra name for the intent, which specifies the status. */
    private static final String EXTRA_STATUS =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.STATUS";
    /** Extra name for the returned loaded playlist ID. */
    private static final String EXTRA_PLAYLIST_ID =
            "com.norverex.akurelatrisuaka.PlaylistManager.extra.PLAYLIST_ID";

    // endregion Static members

    // region Lifecycle

    /**
     * On create. Initialises the local broadcast manager.
     */
    @Override
    public void onCreate() {
        // Must be set before any intent is handled; every broadcast goes through it and reaches
        // only receivers in this process.
        super.onCreate();
        // local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING && loader != null) { // Only cancel if we're not saving.
            // Only PENDING or RUNNING moves to CANCELLED, so a finished loader keeps its final
            // state.
            if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                    loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                    expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                // Unlike the loader, whose state is set directly, the expander is stopped through
                // its own cancel method, and only while it is PENDING or RUNNING.
                expander.cancel();
            }
        }
        // Called last so the cancel marks are in place before IntentService quits its worker
        // looper; an onHandleIntent call already running still returns normally.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing, so no status is written and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            // Intents are handled in arrival order, each to completion, so only one load, expand
            // or save runs at a time; onStartCommand is the only other thread that touches the
            // shared fields.
            if (ACTION_LOAD.equals(action)) { /////////////// LOAD
                // Set before validation, so an empty filename still passes through LOADING to
                // ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day; createLoadIntent passes 0
                // to turn the check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any cancel flag turns the outcome into CANCELLED_LOADING, even if a playlist was
                // loaded and the status already set to FRESH.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // When no playlist came back, the NOT_LOADED branch below reports the status
                    // that loadPlaylist left behind.
                    if (playlist != null) { // *** SUCCESS ***
                        // Send success event
                        if (playlist != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Update shared state...
                            // Send back the loaded playlist file name.
                            responseIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            // Lets receivers match this broadcast with the playlist returned by
                            // getCurrentPlaylist.
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        }
                    } else { // *** FAIL ***
                        // Something went wrong.
                        final Intent responseIntent = new Intent();
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; a loader that ends FAILED leaves the status at LOADING.
                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Send back a status code and the related playlist file name.
                        responseIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { /////////////// EXPAND
                setStatus(LoadStatus.EXPANDING);
                // Expansion always works on the shared current playlist; a load must have set it
                // first or this reports ERROR_EXPANDING.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeFlagsResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    // This filename is only the save target; expansion reads no file.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving here; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    expandPlaylist(basePlaylist, filename, filesResId, titlesResId,
                            descriptionsResId, typeFlagsResId, saveAfterExpanding);
                } else {
                    // Something went wrong.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // Neither a filename nor an ID is sent, because there is no playlist to name.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { /////////////// SAVE
                // savePlaylist sets SAVING again before writing; a null current playlist or a
                // missing filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { /////////////// CANCEL
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued for
        // onHandleIntent, so a CANCEL reaches an operation already running on the worker thread;
        // hence the volatile flag, loader and expander fields.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks whichever loader is stored at this moment, whether it is loading or
                    // saving.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without an ID stops the service, which runs onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion Lifecycle

}
