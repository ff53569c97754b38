/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * builds a fuller playlist from string-array resources on top of the current one, and saves the
 * current playlist. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static helpers can report progress to other components, and ends with a
 * local broadcast whose action starts with ACTION_PREFIX. The current playlist is a static value
 * that other code reads through the getter, and the broadcast helpers set it just before sending.
 * Cancel intents take effect at once in onStartCommand by marking the loader, the expander and a
 * flag, which the worker checks after each step. Expanding needs a current playlist, usually from
 * an earlier load, and hands its result to AudioService before it may save it.
 */
package com.mivorio.dev230101.app214417;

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
 * Each intent is handled on one worker thread, one at a time and in arrival order. The fields
 * below are shared with the main thread, which runs onStartCommand and onDestroy.
 */
public class Audio20781_PlaylistManager extends IntentService
{
    /**
     * Prefix for both the request actions and the broadcast actions, so receivers can match either
     * group by this string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.";

    /**
     * Actions to load the saved playlist, expand it from the resources, save it, or cancel the running work
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so they reach only receivers registered in this app's
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The extras use a prefix that differs from ACTION_PREFIX. Senders and receivers must use
     * these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.PLAYLIST_ID";

    /**
     * Only read when expanding. It is ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.STATUS";

    /**
     * Read as a long, so a sender must store it with a long value, as createLoadIntent does with
     * 0L.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214417.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Name of the preferences file that holds the single STATUS entry written by putStatus and
     * read by readStatus.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev230101.app214417.Audio20781.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with any code that calls the
     * static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile  Playlist.PlaylistLoader loader = null;
    private volatile  Playlist.PlaylistExpander expander = null;

    /**
     * Set only in onStartCommand on the main thread, and never reset, so it stays set for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the instance field, so callers need only a context, not
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio20781_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is under way, going by the last status written to
     * preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio20781_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is also the status that makes onDestroy leave the loader alone.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio20781_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio20781_PlaylistManager() {
        super("Audio20781_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left alone, any other pending or running load is cancelled
        if(this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Only a pending or running load is marked, so a load that has already finished or
                // failed keeps its final state.
                if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled even during a save, because an expansion can be followed by a
        // save of its result.
        if(expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread instead of waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

			// Stopping the service leads to onDestroy, which marks any still-pending loader or
			// expander again.
			this.stopSelf();

		}

        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is a day.
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename never reaches the loader, and the error broadcast then
                // carries a null filename, which broadcastError leaves out.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as an error even if loadPlaylist returned a playlist.
                    if (cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            // Reached when the file is missing, the data is stale, or loading
                            // failed. The status extra tells these cases apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy hides the static field, so every later read in this branch uses
                // the playlist captured here.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    Playlist playlist = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing resource-id extra defaults to 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then sets ERROR_SAVING
                    // and broadcasts an error.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the work began skips building the expander
                    // entirely, so playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field so that onStartCommand and onDestroy can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] audioFiles = res.getStringArray(filesResID);
                                final String[] audioTitles = res.getStringArray(titlesResID);
                                final String[] audioDescs = res.getStringArray(descResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Album-level details are copied from the current playlist, so the
                                // expanded playlist keeps them.
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                expander.genre = currentPlaylist.genre;
                                playlist = expander.expand(audioFiles, audioTitles, audioDescs, trackTypes).build();
                            }
                        }
                    }

                    // the expansion may have been cancelled before or while it was running; a
                    // cancel before it left no playlist and was reported above
                    if (cancelled || ((this.expander != null) && this.expander.isCancelled())) {
                        // A cancel with no playlist built sends nothing more here, and the status
                        // set earlier is kept.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and saving happens
                        // only after both.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment. With none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets the field first, then persists the value, so broadcasts and readStatus agree once
     * putStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the load, so time spent reading the file does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                return null;
            }

            // Example: saved 90,000,000 ms before now with the default maximum age of 86,400,000
            // ms gives an age greater than the maximum, so the status becomes STALE.
            final long age = now - loader.savedTime;

            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                // a saved time in the future or older than the maximum age makes the playlist stale
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                // Only a fresh load sets the status to FRESH and notifies AudioService. The
                // current playlist is set later, in broadcastPlaylistLoaded.
                Playlist p = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            }
        }
        catch (FileNotFoundException e) {
			// A missing file sets its own status, which broadcastPlaylistNotLoaded then passes on.
			setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Covers both a missing current playlist and a missing or empty filename. Each of these
        // ends in ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy sees this object while the status is SAVING
            // and leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that any receiver calling getCurrentPlaylist sees the playlist
            // named in the intent.
            Audio20781_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio20781_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, NOT_FOUND, STALE or ERROR_LOADING, so receivers
        // can tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present. The filename and id extras are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
     * constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

    /**
     * Builds an explicit intent for this service. It is for a caller to start, not sent here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio20781_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a saved playlist loads however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
