/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback, caching, sharing and
 * use as ringtone, notification or alarm sound. The activity binds to a playback service and a
 * cache service in onStart, keeps the service objects in fields, and releases both bindings and
 * its three local broadcast receivers in onStop. The playlist is either built from four
 * string-array resources in onCreate or requested from a playlist manager service, whose results
 * arrive through PlaylistManagerReceiver and are passed on to the playback service. Ringtone
 * requests go through a write-settings step and a storage permission step, with the request code
 * and track position held in fields between callbacks.
 */
package com.mivorio.dev230101.app214417;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20781 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of the preference file that holds the repeat mode under PREF_REPEAT_MODE. setRepeatMode
     * writes it and loadRepeatMode reads it. It is a separate file from the one used by
     * getPreferences for the list scroll position.
     */
    private static final String PREF_NAME = "com.mivorio.dev230101.app214417.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request codes for the storage permission. Each one maps to one RingtoneManager type, in both
     * requestRingtonePermission and onRequestPermissionsResult, and is also kept in
     * pendingPermRequest while a dialog or the system settings screen is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. They are a separate numbering from the permission request codes, so sharing
     * the value 2 does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Text most recently passed to setTitleText. It is saved under "StatusText" so onCreate can
     * put the same title back after the activity is recreated.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Until the binding connects it is null,
     * which is why every use in this class checks it first.
     */
    private AudioService playerService;
    /**
     * The receivers are created and registered in onStart only while these fields are null, and
     * unregistered and set back to null in onStop, so each one is registered at most once at a
     * time.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache state; a new one starts on each cache service
     * connection and onStop cancels it.
     */
    private CacheStateUpdater cacheTask;
    /**
     * Inflated layout of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved with the instance state, reset
     * to 0 whenever new info is shown, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo and shown by onPrepareDialog; a null or
     * empty value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens and cleared
     * when the result is shown or the lookup is cancelled. It is saved as a parcelable, so a
     * recreated activity treats the lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose info lookup gave no data, so isNewHtml can skip asking
     * about the same stream again. Being volatile, a write made on one thread is seen by reads on
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable. When true the playlist is loaded or expanded by the playlist
     * manager service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, a connecting service or a refreshed list starts playback at track 0;
     * autoPlayTrack takes precedence over it.
     */
    private boolean playOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running, because the activity is only being
     * recreated for a configuration change.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until the options menu is built, and null again when
     * refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested but the menu item did not exist yet;
     * onCreateOptionsMenu then shows it. It is also saved with the instance state.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh item is kept in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; it is saved with the instance state and decides
     * whether onCreate loads the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * The playlist being shown. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Position of this class name in the activity_000_classes array, or -1 when it is not found;
     * used to look up the activity title for share text.
     */
    int activityIndex = -1;
    /**
     * The permission request code and track position carried across the permission and settings
     * dialogs. A value of -1 means nothing is pending, and both are always reset together.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackPos = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeat-mode changes replace the shown text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true once the player connection is up; serviceStarting is true from the
     * bindService call until onStop. Together they keep onStart and playTrack from binding a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches that decide which context menu entries are added and whether their
     * selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true the share item is shown as an always-visible action with an icon; otherwise it is
     * removed from the menu.
     */
    private boolean shareInMenu = false;
    /**
     * Toggled by the blinker on each run to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments uses the looper of the thread that creates it, here the
     * activity's main thread, so posted runnables change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares the current rotation with it.
     */
    private int rotationAtStart = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, or -1 for none. onServiceConnected
     * or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. The binder must be a LocalBinder, or the cast throws
     * ClassCastException; the service object comes from its serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            playerService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share the current index and state. If the
            // service's playlist is non-empty but different, it is left alone here. If it is null
            // or empty, the activity's playlist is handed over.
            if (playlist != null && playerService != null) {
                Playlist currentPlaylist = playerService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.getCount() != 0) {
                    // the service already has this playlist, so adopt its instance
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        playerService.keepPlaylist = 1;
                        playerService.setPlaylistChanged(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // service has an empty playlist so give it the current one
                    playerService.setPlaylist(playlist);
                    playerService.keepPlaylist = 1;
                    playerService.setPlaylistChanged(false);
                }
                // A pending autoPlayTrack wins over playOnConnect and both are cleared, so only
                // one track starts and only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                    return;
                }
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It makes "audio_cache.dat" the current cache file, merges
     * this activity's own cache file into it, and starts a CacheStateUpdater.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // Three cases: a cache already open under another non-empty name is saved and closed
            // before switching; an open cache with no name selects the file with the flag set to
            // true; with no cache open the file is selected with the flag set to false.
            if (cacheService.cache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.selectCache("audio_cache.dat", true);
                    } else {
                        // switch from the previous cache file to the default one
                        cacheService.saveCache(cacheService.currentFileName);
                        cacheService.closeCache(cacheService.currentFileName);
                        cacheService.selectCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.selectCache("audio_cache.dat", false);
            }
            // When isNotFound reports false for "Audio20781_cache.dat" and that file is not the
            // current cache, AudioCacheLoader is started with the merge-and-delete flag set.
            if (!AudioCacheService.isNotFound(cacheService, "Audio20781_cache.dat")
                    && !"Audio20781_cache.dat".equals(cacheService.currentFileName)) {
                // merge the activity's own cache file into the shared one
                Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev230101.app214417.extra.FILENAME", "Audio20781_cache.dat");
                loaderIntent.putExtra("com.mivorio.dev230101.app214417.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loaderIntent);
            }
            // The task reads activity.playlist and activity.cacheService from the background, so
            // the activity field must be set before execute.
            cacheTask = new CacheStateUpdater();
            cacheTask.activity = Audio20781.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag and cacheControl are cleared; cacheService keeps its reference.
            cacheControl = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible. blinkVisible starts false, so
     * the first run hides the view and sets the flag to true, the second shows it and sets it back
     * to false.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time text. A position of -1 shows
     * "0:00". The runnable reposts itself every 1000 ms only while the service is playing, so the
     * loop ends by itself on pause or stop; nothing happens while seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Song", no album, artist "Band" and year
     * "1999" it gives "Song (Band, 1999)"; with album "A" and only year "1999" it gives "Song (A,
     * 1999)"; with only the year it gives "Song (1999)". For a web URL the URI is appended after a
     * space. A track with no title uses its URI alone. The result always goes through the
     * listening_to string, even when the title is empty.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // These locals share names with the track info fields and hide them; the fields
                // are not changed here.
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemTitle + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) {
                            details += ", " + trackArtist;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += trackYear;
                        }
                    } else {
                        details += trackArtist;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    }
                    itemTitle = details + ")";
                }
                if (item.isWebUrl()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Starts or continues a request to set a track as a sound. The code and position are stored
     * first, because the rationale dialog and the system permission callback only return the
     * request code, and onRequestPermissionsResult reads the position from pendingTrackPos. With
     * the permission already granted the sound is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingPermRequest = requestCode;
        pendingTrackPos = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked first. OK
            // requests the permission with the stored code; Cancel, any other button or dismissing
            // the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain to the user why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingTrackPos = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio20781.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        return;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingTrackPos = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingTrackPos = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // permission already granted
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermRequest = -1;
        pendingTrackPos = -1;
    }

    /**
     * Loads the playlist if it is not too old.
     *
     * @param maxAgeMillis the maximum age of playlist in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // the given age; a value of 0 is passed when the list is needed fresh. The result comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
        // receiver expand the list from resources.
        Intent intent = new Intent("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.action.LOAD", null,
                this, Audio20781_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.FILENAME", "Audio20781_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields. When stream info is present (compared by reference with
     * StreamInfo.empty()), the song title is added after a blank line: item "Radio" with song
     * "Tune" gives "Radio", an empty line, then "Tune". A five-line block of status, listeners,
     * peak, maximum and bitrate goes into the stream section. Artist, album and year are always
     * set empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the pending lookup first, so a state save after this point does not reopen the
     * progress dialog. The dialog changes are posted to the main-thread handler because this runs
     * from the lookup callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the desired mode for repeating the playlist.
     *
     * @param mode the repeat option.
     * @param text the feedback shown to the user, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Applies the mode to the service and to the playlist, then stores its enum name. commit
        // writes to disk before returning. A null or empty text shows no toast, which is how the
        // options menu calls it.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows a confirm dialog with the same listener for both buttons.
     *
     * @param message  the dialog's message text.
     * @param listener the dialog's button listener.
     * @param cancel   the dialog's cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists in the cache directory. CacheStateUpdater calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * Compares the URL to the last one whose info page couldn't be read.
     *
     * @param url the URL to be checked.
     * @return true if it is new, false if it's the same as the last bad one.
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so no lookup is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow writing system settings, needed for setting ringtones.
     *
     * @param requestCode the permission request code to continue with.
     * @param position    the track position to be used with the set ringtone operation.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // Used when the app cannot yet write system settings. canWriteSettings returns true below
        // Android M, so this path only runs on M or later, where ACTION_MANAGE_WRITE_SETTINGS
        // exists. OK opens the settings page for this package; onActivityResult then resumes the
        // request if the setting was enabled.
        pendingPermRequest = requestCode;
        pendingTrackPos = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingTrackPos = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app214417"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingPermRequest = -1;
                                pendingTrackPos = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackPos = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over as is. If the activity's
        // playlist is the service's instance or equal field by field, only the playback position
        // is copied. Otherwise a different list keeps the service untouched; a matching one gets
        // its current index moved to the track the service is playing.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    same = current instanceof Playlist
                            && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.lastExpanded, current.lastExpanded)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                } else {
                    same = true;
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        // find the service's current track in the new list
                        AudioItem currentItem = playerService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = playerService.getPlaybackPosition();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.keepPlaylist = 1;
        }
    }

    /**
     * Set title string for current track info.
     *
     * @param title the text to be used as the title.
     */
    private void setTitleText(String title) {
        // The text is kept in statusText for the instance state. The view is looked up lazily, and
        // playTrack and onStop clear titleView, so the next call finds it again in the current
        // layout.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Plays the specified track.
     *
     * @param position the zero-based index of the track in the playlist.
     */
    private void playTrack(int position) {
        // The playlist index is set even when nothing else can happen. The track comes from the
        // adapter, so without an adapter or a connected service nothing plays. The play action
        // goes through startService, so the service keeps running beyond the binding; a bind is
        // added only when none exists yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.keepPlaylist = 1;
            playerService.setPlaylistChanged(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214417.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and, for a ringtone only, a phone radio. Each failure shows its own toast and returns. On
     * success SetRingtoneService gets the item, the playlist folder and the type; its result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev230101.app214417.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev230101.app214417.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gets a user-friendly name for the ringtone type.
     *
     * @param type the ringtone type.
     * @return a localised description of the ringtone type.
     */
    private String getSoundTypeLabel(int type) {
        // Maps the three RingtoneManager types to label strings; any other value, such as
        // TYPE_ALL, throws IllegalArgumentException.
        int label;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    label = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    label = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            label = R.string.alarm_sound;
        }
        return getString(label);
    }

    private static String getEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty manual playlist with this list's id, modes and owner class as the
     * manager's current playlist, then starts the EXPAND action with the resource ids of the four
     * track arrays and the flag to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress shown here is hidden
     * there.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20781_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio20781/playlist_0";
        builder.updateMode = Playlist.UpdateMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio20781_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20781_track_files);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20781_track_titles);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20781_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20781_track_types);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.FILENAME", "Audio20781_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Updates the playlist item list.
     */
    private void refreshList() {
        // Creates the adapter on the first call and only swaps its playlist afterwards, then
        // restores the saved scroll position. With a playlist and a connected service it may start
        // playback.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                // Since && binds tighter than ||, a track starts when the service is stopped, or
                // when it is paused on a different playlist. Paused on this same playlist or
                // playing, nothing starts, but autoPlayTrack is still cleared.
                if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a pending track nor playOnConnect there is nothing to start, so
                // playOnConnect is left as it is.
                if (!playOnConnect) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    /**
     * Returns the desired mode for repeating the playlist.
     *
     * @return the repeat mode, otherwise Playlist.RepeatMode.OFF if not defined.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when no preferences object is available; the fallbacks
        // then use the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the desired mode for ordering of the playlist.
     *
     * @return the shuffle mode, otherwise Playlist.ShuffleMode.SEQUENTIAL if not defined.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Loads the repeat mode from persistent storage.
     *
     * @return the repeat mode, otherwise null if not available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // A missing key gives "OFF". A stored string that is not a RepeatMode constant name makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Looks up the time view lazily and does nothing while the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Restores the saved position of the list view.
     */
    private void restoreScroll() {
        // Reads "listIndex" from this activity's private preferences, defaulting to 0, which is
        // the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the position of the list view.
     */
    private void saveScroll() {
        // The first completely visible item is saved. RecyclerView.NO_POSITION, returned when no
        // item is fully visible or the list is empty, is stored as 0. Called before a refresh and
        // in onPause.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays a playlist that isSameAs the one shown.
     */
    private boolean isPlaylistActive() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no user grant, so the result is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; PHONE_TYPE_NONE, as on a device
        // with no phone radio, hides and refuses the ringtone option.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only a read-write mount counts here, unlike CacheStateUpdater, which also accepts a
        // read-only mount.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress, or defers it until the menu item is available.
     */
    private void showRefreshProgress() {
        // When the menu item does not exist yet, progressRunning is set true so
        // onCreateOptionsMenu shows the progress once the item is there; otherwise it is expanded
        // now and the flag is false.
        boolean deferred;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        progressRunning = deferred;
    }

    /**
     * Hides the refresh progress.
     */
    private void hideRefreshProgress() {
        // Clears the deferred flag too, so a later menu rebuild does not show the progress again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * The playlist is published through the manager's static current playlist before the SAVE
     * action starts, as the intent itself only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.action.SAVE", null,
                this, Audio20781_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214417.PlaylistManager.extra.FILENAME", "Audio20781_playlist.json");
        Audio20781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int playPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (playPosition < 0) {
            return;
        }
        playTrack(playPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, viewId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20781_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with the "material" name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if writing is now allowed and a request is pending,
        // it continues with the storage permission step; otherwise the pending pair is cleared.
        // The super call runs in both cases.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingTrackPos != -1) {
                    requestRingtonePermission(pendingPermRequest, pendingTrackPos);
                }
            } else {
                // user refused to enable the setting
                pendingPermRequest = -1;
                pendingTrackPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the player buttons. Play hands the playlist to the service and sends its current
        // index, or 0 without a playlist, with player type 1.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.keepPlaylist = 1;
                    Intent i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    i.putExtra("com.mivorio.dev230101.app214417.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev230101.app214417.extra.PLAYER_TYPE", 1);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track;
                // otherwise only the list's own index moves and the adapter redraws to show the
                // new selection.
                if (isPlaylistActive()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle to the next repeat mode
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles user selection from the context menu.
     *
     * @param item the menu item selected.
     * @return true to consume the event, false to allow normal processing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, and -1 goes to the superclass. Group 6 shows the
        // progress dialog; onPrepareDialog then starts the info lookup for pendingItem.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // For ringtone, notification and alarm, writing system settings is checked first; if
            // it is allowed, the storage permission step follows, otherwise the settings dialog is
            // shown and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            // Builds a plain text share intent from the track title; buildTitle always returns the
            // formatted listening_to text, and an empty result would fall back to the activity
            // title.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = buildTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable non-live track and plays it when done. The play intent carries
            // the track index, player type, playlist id, manager prefix, title and a pending
            // intent to reload the playlist file. Each PendingIntent gets a fresh request code,
            // because pending intents differing only in extras would otherwise match and reuse one
            // another.
            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev230101.app214417.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app214417.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio20781_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app214417.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio20781_PlaylistManager.createLoadIntent(this,
                                "Audio20781_playlist.json");
                        playIntent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with the URI and autoplay intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev230101.app214417.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download only: uses the bound service when there is one, otherwise starts the cache
            // service with autoplay off.
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev230101.app214417.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            break;
                        }
                        cacheService.requestDownload(audioItem.uri);
                    }
                }
                break;

            // Only a download that is QUEUED or DOWNLOADING is cancelled. The cancel intent goes
            // to FileDownloader with the URI, the current time and the current cache file name.
            case 13:
                // cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = service.cache.getStatus(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev230101.app214417.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214417.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214417.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen track is
            // its current one, so a menu on another row cannot stop something else.
            case 16:
                // pause the current track
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.keepPlaylist = 1;
                    playerService.setPlaylistChanged(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;

            case 17:
                // stop the current track
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.keepPlaylist = 1;
                    playerService.setPlaylistChanged(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;

            // For the current track of the active playlist, playback stops before the cache state
            // of its URI is reset; for any other track only the state is reset, which needs the
            // cache service. The list redraws only when something was done.
            case 18:
                if (playerService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.keepPlaylist = 1;
                        playerService.setPlaylistChanged(false);
                        playerService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.resetState(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.resetState(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track from the cache, through the bound service or, when it is not
            // bound, by starting the service with a DELETE intent.
            case 19:
                // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev230101.app214417.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev230101.app214417.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            break;
                        }
                        cacheService.delete(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20781_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // work out the index of this activity in the activities array resource
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int pos = 0; pos < classNames.length; pos++) {
                if (thisClassName.equals(packagePrefix + classNames[pos])) {
                    index = pos;
                    break;
                }
            }
            activityIndex = index;
        }

        // restore track info state
        boolean showTrackInfoOnLoad;
        // The keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html". A saved pending item forces the track info path, because the lookup has
        // to be restarted.
        if (savedInstanceState != null) {
            showTrackInfoOnLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoOnLoad;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoOnLoad = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfoOnLoad = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to -1, so a normal launch plays nothing automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // create playlist
        if (!Audio20781_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload at once when track info is pending, otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !showTrackInfoOnLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // build playlist from resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio20781/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio20781_track_files),
                        res.getStringArray(R.array.Audio20781_track_titles),
                        res.getStringArray(R.array.Audio20781_track_descriptions),
                        res.getStringArray(R.array.Audio20781_track_types));
                builder.updateMode = Playlist.UpdateMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the same value, and only on a fresh start,
                // since a restored state already holds them.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio20781_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // use the volume keys for media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The rotation recorded here lets onPause tell a rotation from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationAtStart = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next lookup creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (playerService != null && !retainingConfig && playerService.isPlaying()) {
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the new list arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a web track. Without an active service it describes the
                // playlist's current item, and with nothing found it falls back to the activity
                // title.
                String listeningTo = "";
                if (playerService != null && playerService.isActive()) {
                    String mediaTitle = playerService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0
                            && !mediaTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, mediaTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildTitle(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving the scroll here covers every way of leaving the screen. retainingConfig is
        // cleared because onRetainCustomNonConfigurationInstance runs after onPause, so only a
        // configuration change that follows sets it again.
        super.onPause();
        if (playerService != null && playerService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // stop playback unless the activity is only being rotated
                if (rotationAtStart == rotation) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
        }
        saveScroll();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View header;
        View line;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section has a heading, a divider line and a text view, and is shown only
                // when its string is non-empty; the title falls back to track_has_no_title. Every
                // view is null-checked, as the layout may lack any of them.
                if (showingTrackInfo && trackInfoView != null) {
                    // fill in title
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    // fill in artist
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // fill in album
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // fill in year
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // fill in shoutcast
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // fill in description
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // restore the scroll position once laid out
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new text is not laid out yet,
                                // and scrolling before layout would be limited to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up only when their URI differs from the last one
                    // that gave no data; the same URI shows the empty info at once. A failed
                    // lookup stores its URI in lastBadHtml, so the next request for that stream
                    // skips the network.
                    if (item.type.isLiveStream()) {
                        // look up info for this stream
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Callback callback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataLoaded(StreamInfo info) {
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataLoaded(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are read through a file descriptor from the asset manager; both the
                    // try and the catch return, so LocalInfoTask is used only for items that are
                    // not assets.
                    if (item.isAsset()) {
                        TrackInfoTask task = new TrackInfoTask(callback);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                            // folder, or no playlist yet, uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // unable to read file
                            e.printStackTrace();
                            // On a read error the info dialog still opens, with the item's own
                            // title and description and no stream data.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    LocalInfoTask task = new LocalInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // pending item is missing, so dismiss the progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // check the submenu item for the current mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingTrackPos = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio20781_PlaylistManager.readStatus(this);
            // An expanded but unsaved list is expanded again. A saved one is reloaded if it is at
            // most a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev230101.app214417.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214417.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214417.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214417.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214417.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214417.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214417.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214417.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio20781_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection is released too. serviceStarting is reset
        // together with serviceBound, otherwise onStart would refuse to bind again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart always asks for this binding, so it is released whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (playerService != null && !retainingConfig && playerService.isPlaying()) {
            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev230101.app214417.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app214417.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one shown before this load. The repeat and shuffle modes
                // of the old state are carried over to the new list.
                boolean serviceHasPlaylist = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio20781_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again after it has been handed to the service and
                    // shown.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.keepPlaylist = 1;
                    }
                }
                return;
            }
            if ("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHasPlaylist = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio20781_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // An expanded list is not saved here, as the expand request already asked the
                    // manager to save it; the refresh progress is hidden afterwards.
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.keepPlaylist = 1;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev230101.app214417.Audio20781.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the progress. A status string that is not a
                // PlaylistStatus name makes valueOf throw IllegalArgumentException.
                String statusCode = intent.getStringExtra(
                        "com.mivorio.dev230101.app214417.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio caching service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev230101.app214417.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app214417.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app214417.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev230101.app214417.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app214417.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev230101.app214417.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev230101.app214417.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev230101.app214417.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev230101.app214417.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the stored files and the player.
     */
    final class CacheStateUpdater extends AsyncTask<Void, Integer, Boolean> {
        Audio20781 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Nothing is done without a playlist or a bound cache service. A read-only mount
            // counts as available, as the files only need to be read.
            if (currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean isNetworkAvailable = ConnectivityChecker.isAvailable();
                if (activity.playerService != null) {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When another playlist is active, an empty item is used so no track here
                    // counts as current.
                    AudioItem currentItem = playlistIsActive
                            ? activity.playerService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsCurrent;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                itemIsCurrent = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                itemIsCurrent = false;
                            }
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // missing, loses its downloaded flag. An entry marked DOWNLOADED
                                // without the flag gets the flag if the file exists, and NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(isExternalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExternalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // A queued download is requested again when the network is up. An
                                // entry still PLAYING or STREAMING that is not the current track
                                // of the active list is set to STOPPED, so it can be played again.
                                if (isNetworkAvailable && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playlistIsActive || !itemIsCurrent)) {
                                    // no longer playing, so let it be played again
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; other service states leave its status
                            // as it is.
                            if (playlistIsActive && itemIsCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    activity.cacheService.setStatus(uri, activity.playerService.isStreaming()
                                            ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING);
                                    result = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run, and no playback status
                    // is changed.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isExternalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A downloaded file still present needs no change, so the
                                        // loop moves on without marking a change.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task does not redraw, and a null recycler view is skipped.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
