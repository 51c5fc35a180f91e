/*
 * Shows one audio playlist in a list and drives its playback through a bound AudioService, while a
 * second bound AudioCacheService tracks downloads. The playlist is either built here from resource
 * arrays or loaded, expanded and saved by Audio465810_PlaylistManager. The manager hands the
 * playlist back through a static getter and reports results as local broadcasts, which
 * PlaylistManagerReceiver applies. Each adopted playlist is merged into the service's copy, and
 * AudioServiceReceiver copies the player's state into the seek bar, time labels, title and
 * play/pause buttons. Context-menu actions set ringtones after permission checks, share, download,
 * cancel or delete cached files, and show track info through two dialogs: onPrepareDialog starts a
 * loader, and showTrackInfo swaps in the result. onStart binds both services and registers the
 * receivers; onStop saves the playlist and releases the bindings and receivers.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio465810 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the mode preferences file returned by getModePreferences. Their values are enum
     * names of Playlist.ShuffleMode and Playlist.RepeatMode, read back with valueOf, so a stored
     * value has to be an exact constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key is paired
     * with the field of the same meaning, and the two methods list the same set of keys.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the
     * info dialog or, for the waiting dialog, starts the loader.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;          // Dialog to display Track Info
    static final int LOAD_TRACK_INFO_DIALOG_ID = 3;     // Dialog to wait for loading of Track Info
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches this code before it resumes the stored ringtone request.
     */
    private static final int REQUEST_SAVE_SETTINGS_PERMISSION = 50;
    /**
     * Ringtone request kinds. Each serves both as the type passed to startSetRingtone and as a
     * permission request code. startSetRingtone and onRequestPermissionsResult map them to
     * RingtoneManager types through switches instead of passing them on, because the alarm code 3
     * differs from RingtoneManager.TYPE_ALARM.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether up navigation is
     * possible.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * Created together with the activity, so runnables posted to it run on the main thread.
     * showTrackInfo and the loader error paths use it to change dialogs from there.
     */
    private final Handler handler = new Handler();
    private int secondaryColor = 0xDFFFFFFF;      // Color of the shuffle and repeat indicators
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in R.array.activity_000_classes, found in onCreate, or -1 when there
     * is no match. Share messages use it to fetch this activity's title when an item has nothing
     * to describe.
     */
    int activityIndex = -1;
    /**
     * Contents of the track info dialog. applyTrackInfo sets them, onPrepareDialog displays them,
     * and they survive recreation through the SAVE_TRACK_INFO_ keys. trackInfoScrollY is the
     * dialog's vertical scroll offset, read from its ScrollView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set by the context-menu request and stays
     * non-null until showTrackInfo or a cancel clears it. It is saved across recreation, where it
     * marks a load as interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running track info loader, kept so that the waiting dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * The address compared by isAddressAllowed: a live stream whose uri equals it gets no remote
     * info query. It is declared volatile, so a write made on any thread is visible to the main
     * thread that reads it.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it,
     * showTrackInfo sets it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Both fields hold -1 when no ringtone request is waiting for a permission or for the settings
     * screen. Every cancel path, and the end of each request, resets both together, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequest = -1;    // Request code
    private int pendingTrack = -1;      // Track index
    /**
     * Replaced by the service's own object when the service plays the same playlist, and by the
     * manager's copy after each load or expansion. Code that compares playlists therefore uses
     * isSamePlaylist rather than identity.
     */
    private Playlist playlist;          // The playlist managed by this activity
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until onServiceConnected and again after onDestroy, so most handlers test it before
     * use.
     */
    private AudioService audioService;           // The service that manages the player
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcaster;
    private AudioCacheService cacheService;
    /**
     * cacheService keeps its value after unbinding. Only cacheServiceBound tells whether a binding
     * is live, and onStart rebinds when it is false.
     */
    private boolean cacheServiceBound;
    private TrackLoader trackLoader;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when Playlist.isExpandable allows a managed playlist. In that case the refresh action
     * is shown, onRestart reloads or re-expands the playlist, and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean paused;
    /**
     * refreshItem is the toolbar refresh entry; it is null before the menu exists or when the
     * entry is hidden. refreshSpinning records a spinner requested while refreshItem was null, so
     * onCreateOptionsMenu can start it later. refreshVisible decides whether the entry is kept in
     * the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshVisible;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private DefaultPlayerType playerType = DefaultPlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;       // Color of track title and player controls (start with default)
    private int toolbarColor;
    /**
     * serviceStarting marks a bind request already made, so that onStart does not bind twice
     * before onServiceConnected runs. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context-menu entries and the toolbar share entry. Each switch is checked
     * both when the menu is built and when an entry is chosen.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * Visibility the blink task applies next: it flips on each run, which makes the elapsed-time
     * label flash while playback is paused.
     */
    private boolean blinking = false;
    /**
     * The last text given to setStatusText. It is saved across recreation and compared with
     * R.string.no_track to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    private int lastRotation = -1;   // Display rotation when the activity was created
    private int autoPlayTrack = -1;  // Track to start once the service is connected
    /**
     * Adopts the bound AudioService. The controls are refreshed first, then the playlists are
     * reconciled. An empty service playlist receives this one; a matching one replaces this
     * activity's copy so both share one object; a different one is left playing untouched. A
     * pending autoplay starts only after that step, since playTrack hands the activity's playlist
     * to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Update the player controls from the service
            updatePlayerControls();
            // See if player is paused; if so, set blinking
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist from player; pass this one to it
                    audioService.setPlaylist(playlist);
                    // Each hand-over of a playlist here also resets the service's error count and
                    // turns off its autoplay flag.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Check if the player is already using this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the player's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra. It is consumed once and
                // reset to -1, so a later reconnection does not start the track again.
                if (autoPlayTrack >= 0) {
                    // Start autoplay if requested by parameter
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // After an automatic update has occurred
                    // start playing the first item
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Set media control button states
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Adopts the download cache service and points it at the shared cache file "audio_cache.dat".
     * It then starts a merge of this activity's own cache file into the shared one. Last it starts
     * a CacheSyncTask that reconciles the cache flags with the files on storage and with the
     * player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the one in use
            AudioCacheService service = cacheService;
            // Three cases: with no map loaded, the service switches with false as the second
            // argument. A map held under no name switches with true. A map held under another name
            // is saved first and then switched with false.
            if (service.cacheMap != null) {
                if (!"audio_cache.dat".equals(service.currentFileName)) {
                    if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                        service.setCurrentFile("audio_cache.dat", true);
                    } else {
                        // A cache held under another file name is saved before the switch, so its
                        // entries are written out before the shared file is loaded. It stays in the
                        // registry under its name, where the save just started finds it.
                        service.startSaveFor(service.currentFileName);
                        service.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                service.setCurrentFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one
            if (!AudioCacheService.isNotFound(service, "Audio465810_cache.dat")
                    && !"Audio465810_cache.dat".equals(service.currentFileName)) {
                // The merge runs only when the per-activity file exists and is not itself the file
                // in use. AudioCacheLoader receives that file name together with the
                // MERGE_AND_DELETE flag.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", "Audio465810_cache.dat");
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Reconcile the cache flags with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // owner has to be set before execute, because doInBackground reads the playlist, both
            // services and isFileAvailable through it.
            cacheSyncTask.owner = Audio465810.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackLoader = null;
        }
    };
    /**
     * Each run flips the elapsed-time label between visible and invisible. startBlink schedules
     * the task, and stopBlink removes it and leaves the label visible. The task does nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });
    /**
     * Copies the player's position into the seek bar and elapsed label. It posts itself again one
     * second later while the player is playing, so the updates stop by themselves once playback
     * stops. A position of -1 from the service is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // If player is playing, set another update
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Compose a description for the item, consisting of "Title (Album, Artist, Year)"
    private String describeItem(AudioItem item) {
        // Traced rules: title "T" with album "A", no artist and year "1999" gives "T (A, 1999)"; a
        // stream then appends a space and its uri. An item without a title falls back to its uri
        // alone, without parentheses. An empty result returns "" instead of the listening_to
        // wrapper, and callers test for that to choose a fallback text.
        String title = "";

        if (item != null) {
            // First get the title
            String text = item.title;

            if (text != null && text.length() > 0) {
                title = text;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    // For a stream, append the stream address
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                // No title, use the address if there is one
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    // Set ringtone using permission checks
    private void startSetRingtone(final int type, int index) {
        // The request is stored first so later callbacks can finish it. The rationale dialog
        // requests the permission with pendingRequest as its code, and onRequestPermissionsResult
        // then calls setRingtone with pendingTrack. Without a rationale the permission is
        // requested at once. If the permission is already held, the ringtone is set straight away.
        pendingRequest = type;
        pendingTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String message;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);

                showConfirmation(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio465810.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled; user will need to retry the entire operation,
                                // so discard pending request and track
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled; user will need to retry the entire operation,
                        // so discard pending request and track
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });

            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // type is one of the REQUEST_SET_ codes, so the result arrives in
                // onRequestPermissionsResult under that same code.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission is granted; do the work
            switch (type) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_PERMISSION:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Done with the request
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks Audio465810_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. For PLAYLIST_NOT_LOADED, PlaylistManagerReceiver expands a
     * fresh playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        // Cause the PlaylistManager service to either load the playlist or send a "not loaded" message
        Intent intent = new Intent("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.LOAD",
                null, this, Audio465810_PlaylistManager.class);
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", "Audio465810_playlist.json");
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last step of the track info chain, called by a loader's dispatcher or by the asset error
     * path. The loader and pending item are released at once. The dialog swap is posted to handler
     * so it runs on the main thread: it removes the waiting dialog, fills the fields, resets the
     * scroll offset to the top and shows the info dialog. That dialog's onPrepareDialog then
     * copies the fields into its view.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Release the loader and the pending item
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Always remove the "getting info" dialog
                    removeDialog(LOAD_TRACK_INFO_DIALOG_ID);

                    // Fill out values for Track Info dialog
                    applyTrackInfo(item, info);

                    // Bring up the Track Info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isAddressAllowed(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields from an item and an optional stream result. Artist, album and
     * year are set to empty strings here, so onPrepareDialog hides those rows. A null result or
     * TrackResult.none() leaves only the item title and description. With a result, a non-empty
     * song title follows the item title after a blank line: item "Radio" with song "Tune" gives
     * "Radio", an empty line, then "Tune".
     */
    private void applyTrackInfo(final AudioItem item, TrackResult result) {
        String title;
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";

        // For a stream, check if there is stream metadata
        if (result != null && result != TrackResult.none()) {
            // The SHOUTcast text is five lines joined by the platform line separator. They are:
            // online or offline depending on whether status is non-zero, then current and unique
            // listeners, peak, maximum and bitrate, each filled into its format string resource.
            String lineSep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // Show item title and song title
                title = item.title + lineSep +
                        lineSep +
                        result.getSongTitle();
            } else {
                // Just show the item title
                title = item.title;
            }

            // Show SHOUTcast info
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * Only defers to the base class; the saved fields are restored in onCreate instead, before the
     * playlist load is started.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Update the shuffle indicator for a playlist mode
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential mode resets the icon and uses the muted secondaryColor. Shuffle keeps
        // whatever drawable is set and tints it with accentColor. A missing button is skipped, so
        // this is safe to call before the controls are inflated.
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Handle a playlist mode change
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applies a shuffle mode to both the activity's playlist and the service's playlist, which
        // may be different objects. It then updates the indicator, stores the mode name in the
        // mode preferences and shows message if it is not empty. Turning shuffle on builds a new
        // order for the activity's playlist before that order is offered to the service.
        if (playlist != null) {
            playlist.playlistMode = mode;

            // If changing shuffle mode, regenerate shuffled list
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Always change mode on the service, regardless of whether
        // the activity's playlist was changed
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            // When shuffling, reuse the activity's shuffled order if it fits the service playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's order is copied only when the sizes agree or the service list is
                // empty. With 10 entries on both sides it is reused, so both show the same
                // sequence. With 10 against 12 the service shuffles its own list instead.
                boolean changedList = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        changedList = true;
                    }
                }
                if (!changedList) {
                    // No usable shuffled list; create a new one
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before any later
                // getPlaylistMode reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Update the repeat indicator for a repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
        // Only OFF ends up tinted with secondaryColor; the other two end with accentColor from the
        // final setColorFilter.
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (mode) {
                case OFF:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Handle a repeat mode change
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service takes the repeat mode through its own setRepeatMode, not through a field of
        // its playlist. The activity's playlist, the indicator and the preferences follow, and
        // message is shown if it is not empty.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Update indicator
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Builds a one-off OK/Cancel dialog. Both buttons go to callback, which tells them apart by
     * its which argument. Dismissal by back or an outside touch goes to cancelListener instead, so
     * callers pass both to clear pending state on every way out.
     */
    private void showConfirmation(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback);
        // Cancel button reports to the same callback
        builder.setNegativeButton(android.R.string.cancel, callback);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    // Set the state of the Music Control panel as whether the
    // player is playing
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The buttons are displayed based on whether the player
        // is playing this playlist
        boolean isPlayingActive = isPlaying && isPlaylistActive();

        // Show the play or pause button as appropriate
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Exactly one of the two buttons ends up visible. Pause shows only while this activity's
        // playlist is playing; play shows otherwise, including while another playlist plays. The
        // buttons are looked up on first use and kept in fields.
        if (playButton != null) {
            if (isPlayingActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cached file exists
    private boolean isFileAvailable(String fileName) {
        // The name is the cached file's path. Returns false without the service or for a null or
        // empty name.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(fileName).exists();
    }

    /**
     * Returns false for a null address or one equal to lastBadHtml; a null lastBadHtml blocks no
     * non-null address.
     */
    private boolean isAddressAllowed(String address) {
        return address != null && (!address.equals(lastBadHtml));
    }

    /**
     * Used when canWriteSettings is false. It stores the request, asks for confirmation and, on
     * OK, opens the system screen that grants this package write access to settings.
     * onActivityResult resumes the request through startSetRingtone once the grant is given.
     * Cancel, back and an outside touch clear the pending pair.
     */
    private void requestWriteSettings(int requestId, int track) {
        pendingRequest = requestId;
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmation(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio465810.this.getPackageName()));
                        startActivityForResult(intent, REQUEST_SAVE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Canceled; user will need to retry the entire operation,
                        // so discard pending request and track
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled; user will need to retry the entire operation,
                // so discard pending request and track
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected. A merge is needed only when the activity's playlist is a different object from the
     * service's and either is null or differs in a compared attribute. When a needed merge
     * involves playlists that isSamePlaylist rejects, the method returns early and the service
     * keeps its playlist. Otherwise the new playlist replaces it.
     */
    private void mergePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // Merge only if the activity playlist differs from the service playlist
                boolean needMerge = false;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        Playlist oldPlaylist = playlist;

                        // See if any playlist attributes were changed
                        needMerge = !(ObjectUtils.equal(servicePlaylist.title, oldPlaylist.title) &&
                                ObjectUtils.equal(servicePlaylist.id, oldPlaylist.id) &&
                                ObjectUtils.equal(servicePlaylist.description, oldPlaylist.description) &&
                                ObjectUtils.equal(servicePlaylist.folder, oldPlaylist.folder) &&
                                ObjectUtils.equal(servicePlaylist.playlistMode, oldPlaylist.playlistMode) &&
                                ObjectUtils.equal(servicePlaylist.advance, oldPlaylist.advance) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.className, oldPlaylist.className) &&
                                ObjectUtils.equal(servicePlaylist.items, oldPlaylist.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder) &&
                                servicePlaylist.getCurrentIndex() == oldPlaylist.getCurrentIndex());
                    } else {
                        needMerge = true;
                    }
                }
                if (needMerge) {
                    // Only a playlist of the same kind can be merged
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // See if the currently playing track is the current one of the service playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // If not, find the playing item in the new playlist
                        newIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int ndx = 0; ndx < count; ++ndx) {
                                    AudioItem testItem = newPlaylist.items.get(ndx);
                                    if (item.equals(testItem)) {
                                        newIndex = ndx;
                                        break;
                                    }
                                }
                            }

                            // If not, search for a match by address only
                            if (newIndex == -1) {
                                String url = item.uri;
                                if (newPlaylist.items != null && url != null) {
                                    int count = newPlaylist.items.size();
                                    for (int ndx = 0; ndx < count; ++ndx) {
                                        AudioItem testItem = newPlaylist.items.get(ndx);
                                        if (url.equalsIgnoreCase(testItem.uri)) {
                                            newIndex = ndx;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Select the playing item in the new playlist
                    if (newPlaylist.isValidIndex(newIndex)) {
                        // An index of -1, or one that isValidIndex rejects, leaves the new
                        // playlist's own current index as it was.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied in whenever the service had a playlist, whether or
                // not a merge was needed. When the service had none, the new playlist is simply
                // handed over below without index matching.
                newPlaylist.playerState = audioService.getState();
            }
            // Use the newest copy of the playlist
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * A single Toast is created on first use and reused, with its text replaced before each show;
     * null or empty messages are dropped.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Update interface color for theme changes
    private void applyAccentColor(int newColor) {
        // -1 means "use the text color of the toolbar theme"; if that theme is not found,
        // accentColor keeps its previous value. secondaryColor, used by the shuffle and repeat
        // indicators, is then derived from accentColor through the same theme, or equals
        // accentColor when there is no theme. The remaining lines tint each control that exists in
        // the layout.
        if (newColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, theme));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }

        // Determine the theme and calculate the indicator color
        secondaryColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, theme), accentColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null)
            image.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        image = findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.next);
        if (image != null)
            image.setColorFilter((accentColor), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter((secondaryColor), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter((secondaryColor), PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Checks in order, and any failure ends with a long toast: external storage is mounted, a
     * playlist exists, an item is at index, the item is not a live stream, and, for the phone
     * ringtone type, the device has telephony. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // type has to be one of the three RingtoneManager types used here, or
            // getRingtoneTypeName throws.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {

            // Get the item to set as ringtone
            AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) :
                    null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone can't be set on a device without a phone, so
                // warn the user
                boolean disallowedType = !hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE;
                if (disallowedType) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;

                }
                // Set as system default in service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.AUDIO_ITEM", item);

                // Pass in local folder, which must be contained in the file name
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * Selects index in the activity's playlist, hands that playlist to the service and asks the
     * service to play the track through a TRACK_INDEX extra. The item is looked up through the
     * adapter's playlist only to confirm a track exists there. With no item or no service, nothing
     * is sent. recyclerView must already be set, since its adapter is read without a null check.
     */
    private void playTrack(int index) {
        // Make sure the playlist tracks the currently-selected item
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
                null;

        if (item != null && audioService != null) {
            // Update the service playlist and start playing the chosen track
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio465810.this, audioService.getClass());
            intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear titleView so it gets updated
            titleView = null;

            // If service is not bound, start and bind it
            if (!serviceBound) {
                // When unbound, the same play intent is used for binding, so onServiceConnected
                // refreshes the controls later; when already bound they are refreshed here.
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsed);
    }

    /**
     * "Audio" lowered gives "audio", so the returned name is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * The text is stored even when there is no title view, so onSaveInstanceState and later
     * comparisons still see it.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    // Cause PlaylistManager to replace playlist with one based on resources along with any custom items
    private void expandPlaylist() {
        // Start a Playlist Manager to create new playlist file
        Intent intent = new Intent("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio465810_PlaylistManager.class);
        // The manager receives the template playlist through its static setCurrentPlaylist, so it is set
        // before the intent is sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The template carries the namespace, automatic advance, the saved shuffle and repeat
        // modes and this class name. The manager takes the tracks from the four resource arrays
        // named in the extras.
        builder.namespace = "Audio465810/playlist_893464_786971_465810";
        builder.advance = Playlist.Advance.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio465810_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass in the resources for the tracks
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465810_track_files);
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465810_track_titles);
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465810_track_descriptions);
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465810_track_types);

        // Save the playlist file after expanding
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", "Audio465810_playlist.json");
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or records the request for onCreateOptionsMenu. A
        // PLAYLIST_EXPANDED broadcast, or an ERROR broadcast whose status is ERROR_EXPANDING,
        // stops it.
        startRefreshProgress();
    }

    // Show the playlist in the list and start a requested track
    private void updatePlaylistView() {
        // Without a list view nothing happens here, not even the autoplay handling below.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as click listener and
        // context-menu listener. Later calls give the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,  // Item click listener
                    this,  // Context menu listener
                    playlist));
        } else {
            // Update the data set in the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scroll list to previously saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The scroll position is the listIndex saved by saveListState, or 0 when none was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay waits until both a playlist and the service exist. A requested track starts
        // only when the player is stopped, or paused on a different playlist, so a paused session
        // of this playlist is not restarted. autoPlayTrack is cleared either way. When neither
        // request is set, the method returns before touching autoPlayPending.
        if (playlist != null && audioService != null) {
            // Start playing a new track, if requested
            if (autoPlayTrack >= 0) {
                // A track was requested by the intent
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistMatches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // After an automatic update has occurred
                // start playing the first item
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistMatches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes. It is separate from the activity
     * preferences that saveListState writes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.sampleuser100001.app893464.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name comes first, with OFF as the default when none is stored. valueOf either
     * returns a constant or throws, so the fallback to the playlist, then the service, then OFF
     * runs only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // First check saved state
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // If not available in state, get it from the playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name first, with SEQUENTIAL as the default, then the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        // First check saved state
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If not available in state, get it from the playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index. updatePlaylistView later scrolls back to listIndex.
     */
    private void saveListState() {
        // Save the state of the list so we can redraw it in the state it was in
        if (layoutManager != null) {
            // Get the first item index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Return true if this playlist is playing now
    private boolean isPlaylistActive() {
        // Compares with isSamePlaylist rather than identity, so a reloaded copy of the service's
        // playlist still counts as active.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; below that level no such check is made and
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Return false only if the device reports that it has no phone radio
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the
        // ringtone entry and blocks setting a ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    // Show the busy indicator on the refresh action; if the action is not
    // available yet, remember to start it later
    private void startRefreshProgress() {
        // refreshSpinning ends up true only when the action could not be shown yet.
        // onCreateOptionsMenu calls this again and it turns false once the item exists.
        boolean pending = true;
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            pending = false;
        }

        refreshSpinning = pending;
    }

    /**
     * Clears the recorded request too, so a later menu build does not restart the spinner.
     */
    private void stopRefreshProgress() {
        // Stop indeterminate progress
        if (refreshItem != null)
            refreshItem.setActionView(null);
        refreshSpinning = false;
    }

    // Update the display to show the correct play/pause state
    private void updatePlayerControls() {
        // Connect to the seekbar for updates
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call. When the layout has none, nothing else is
        // updated.
        if (seekBar != null) {
            // Active branch: the seek range is set to the service's duration, and the title comes
            // from the service only when it shows nothing or the no-track text. The position and
            // total time are shown, and the progress poll starts while the player is playing.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Initialize the seek bar from the service
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    // Update current position in file and current time
                    int pos = audioService.getCurrentPosition();
                    String elapsed;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        elapsed = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTime(elapsed);

                    // Update total time
                    int duration = audioService.getDuration();
                    String total = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(total);

                    // If player is playing, start updating progress
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    // Player is not active
                    seekBar.setProgress(0);
                }

                // The listener seeks only on user drags and only while this playlist is the one
                // playing; the elapsed label follows any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // Set the correct state for Play and Pause
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Player is not playing this playlist
                // Disable seeking
                seekBar.setEnabled(false);
                // Inactive branch: seeking is disabled, both times are zeroed, the title becomes
                // no-track and blinking stops, and the list rows are redrawn without progress.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();

                // Any progress previously shown in the list is now invalid
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Cause the PlaylistManager service to save the playlist
    private void savePlaylist() {
        // The manager reads the playlist through the static setCurrentPlaylist, so it is set
        // before startService. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
        // broadcast that follows.
        Intent intent = new Intent("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.action.SAVE", null,
                this, Audio465810_PlaylistManager.class);
        intent.putExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.FILENAME", "Audio465810_playlist.json");
        Audio465810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Reset the seek bar and the elapsed time
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink() {
        // The running flag keeps repeated calls, such as a Paused broadcast arriving after a
        // paused reconnection, from posting the task twice.
        if (blinkTimer != null && !blinkTimer.running) {
            BlinkTimer blinker = blinkTimer;
            blinker.handler.postDelayed(blinker.task, blinker.interval);
            blinker.running = true;
        }
    }

    // Stop blinking and show the elapsed time
    private void stopBlink() {
        // Needs currentTimeView to have been looked up already; otherwise the task and the flag
        // are left as they are.
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer blinker = blinkTimer;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // When the user selects an item in the list, play it
    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored; any other position is passed to playTrack as the track
        // index.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected reads back. The header uses the item's title, and track info is
     * offered only when the item exists. The ringtone entry needs both its switch and telephony.
     * The download and player entries are added for every valid row, and their handlers check
     * whether they apply.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int ndx) {
        // Only create the context menu if the item is selectable
        if (playlist != null && playlist.isValidIndex(ndx)) {
            // Display a context menu with the available choices
            AudioItem item = playlist.getItem(ndx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, ndx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasTelephony()) {
                // Offer ringtones only on a phone
                menu.add(1, ndx, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, ndx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, ndx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, ndx, 0, R.string.audio_context_menu_share);
            }
            // Download and player entries; each handler checks whether it applies
            menu.add(11, ndx, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, ndx, 0, R.string.audio_context_menu_download);
            menu.add(13, ndx, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, ndx, 0, R.string.audio_context_menu_play);
            menu.add(16, ndx, 0, R.string.audio_context_menu_pause);
            menu.add(17, ndx, 0, R.string.audio_context_menu_stop);
            menu.add(18, ndx, 0, R.string.audio_context_menu_rewind);
            menu.add(19, ndx, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465810_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names in R.array.activity_000_classes; onCreate searches the same array to set
     * activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation counts as reachable only when activityHelper allows it for this activity with
     * the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the write-settings screen. With the grant and a stored request, the request
        // restarts through startSetRingtone, which still checks the storage permission; without
        // the grant it is dropped. Every result is passed to the base class afterwards.
        if (requestCode == REQUEST_SAVE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 &&
                        pendingTrack != -1) {
                    switch (requestCode) {
                        case REQUEST_SAVE_SETTINGS_PERMISSION:
                            startSetRingtone(pendingRequest, pendingTrack);
                            break;
                    }
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the activity's playlist to the service and plays its current index, or 0
        // without a playlist, with player type 0.
        if (id == R.id.play) {

            if (audioService != null) {
                // Update the service playlist
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                int streamType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio465810.this, audioService.getClass());
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", streamType);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // Let the service move back if it plays this playlist, else only move the selection
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            // Let the service advance if it plays this playlist, else only move the selection
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // The test compares with the saved mode, so any mode other than SEQUENTIAL switches to
            // sequential.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Change to shuffle
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Change to sequential
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Advance to the next mode, workflow OFF => ONE => ALL => OFF
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String status;
            switch (repeatMode) {
                case OFF:
                    status = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                    break;
                case ONE_TRACK:
                    status = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                    break;
                case ALL_TRACKS:
                    status = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, status);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids are the track indexes set by onCreateItemContextMenu. -1 means the item did not
        // come from that menu and goes to the base class, as do unknown groups.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // The group ids match the entries added in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case 1:
                // Called when a file is to be set as a ringtone
                if (showRingtone) {
                    if (canWriteSettings()) {
                        // When settings can be written, the request goes straight into the
                        // permission flow; otherwise the write-settings screen comes first.
                        startSetRingtone(REQUEST_SET_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case 2:
                // Called when a file is to be set as a notification sound
                if (showNotification) {
                    if (canWriteSettings()) {
                        startSetRingtone(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case 3:
                // Called when a file is to be set as an alarm sound
                if (showAlarm) {
                    if (canWriteSettings()) {
                        startSetRingtone(REQUEST_SET_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_PERMISSION, position);
                    }
                }
                break;

            case 4:
                // Called when a file is to be shared
                if (showShare) {
                    // The share text comes from describeItem. An item with neither title nor
                    // address falls back to listening_to with this activity's title from
                    // ActivityTitles.
                    Intent sendIntent = null;
                    // Compose the message
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemName = describeItem(audioItem);
                            if (itemName.length() == 0)
                                itemName = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Show the track info
                if (playlist != null) {
                    // Only the waiting dialog is shown here; its onPrepareDialog starts the loader
                    // for pendingItem.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(LOAD_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case 11:
                // Download the item and play it when the download is done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download, then play. The play intent carries the track index, player
                        // type 0, the playlist id, the manager's action prefix, the title when
                        // there is one and a PendingIntent for the manager's load intent of the
                        // playlist file.
                        int requestCode = UniqueId.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio465810_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio465810_PlaylistManager.createLoadIntent(this,
                                "Audio465810_playlist.json");
                        playIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueId.next(), loadIntent, 0));
                        // Fresh request codes from UniqueId.next keep these PendingIntents apart
                        // from earlier ones, since the platform treats PendingIntents with equal
                        // intents and equal request codes as the same one.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the service is
                        // started with the DOWNLOAD action, AUTOPLAY true and the pending play
                        // intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same routing as the download-and-play entry, but without a play intent;
                        // the fallback passes AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String url = audioItem.uri;
                        // Cancelling applies only to entries of the loaded cache map in state
                        // QUEUED or DOWNLOADING. FileDownloader receives the address, the current
                        // time and the name of the cache file in use.
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(url);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in this playlist, and only while
            // the service plays this playlist; other rows are ignored.
            case 16:
                // Pause the item if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the item if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the item to the start
                if (audioService != null && playlist != null) {
                    // Rewinding the playing track seeks the player to 0 and clears its stored
                    // progress. Any other track only has its stored progress cleared, which needs
                    // the cache service. The list is redrawn when either happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes straight to a bound cache service, or else through the
                        // service's DELETE action.
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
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

        // Order in onCreate: views and listeners, the list, activityIndex, saved state, the
        // AutoPlayTrack extra, then the playlist source. That order makes the restored flags, such
        // as showingTrackInfo, known before the load age is chosen.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Always force title
        setToolbarTitle(R.string.Audio465810_activity_title);
        // The music controls come from a ViewStub inflated with the music_controls layout; if
        // inflation yields no view, the stub is hidden.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the remote control buttons
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imgButton = null;
        imgButton = findViewById(R.id.prev);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        imgButton = findViewById(R.id.next);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        imgButton = findViewById(R.id.stop);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        imgButton = findViewById(R.id.indicator_shuffle);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        // The repeat indicator is both a button setting repeat modes and indicating the mode
        imgButton = findViewById(R.id.indicator_repeat);
        if (imgButton != null)
            imgButton.setOnClickListener(this);
        // The layout has to contain the recycler view, since it is used here and in several
        // handlers without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Search example: with package "p" and an array entry "Audio465810", the class name has to
        // equal "p.Audio465810" for that entry's index to be taken. No match leaves -1.
        if (activityIndex == -1) {
            // Get and save the index in the activity array defined in strings.xml
            String[] titles = getResources().getStringArray(R.array.activity_000_classes);
            boolean found = false;
            String className = getClass().getName();
            String checkText = getPackageName() + '.';
            for (int ndx = 0; ndx < titles.length; ++ndx) {
                if (className.equals(checkText + titles[ndx])) {
                    found = true;
                    activityIndex = ndx;
                    break;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }

        boolean showingInfo = false;
        String status = null;
        // On restore, a non-null pendingItem means a load was interrupted. It sets showingInfo,
        // which makes the playlist load below accept any age.
        if (savedInstanceState != null) {
            // Whether the track info dialog was displayed
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);

            // Restore the item whose track info was being loaded
            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            showingInfo = (pendingItem != null);

            // Restored track info values
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);

            // The saved status text is shown at once, before the service can supply a newer one.
            status = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (status != null) {
                setStatusText(status);
            }

            refreshSpinning = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            refreshVisible = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        // A track to play may be passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; any other value is played once the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously, while a fixed
        // one is built here from the resource arrays and shown at once. When the manager is busy,
        // only the expandable flag and the spinner are restored, and the manager's broadcast later
        // brings the playlist.
        if (!Audio465810_PlaylistManager.isLoading(this)) {
            // See if expansion allowed
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshVisible = true;

                // Load the saved playlist if it is at most a day old;
                // accept any age while track info is shown
                long updateInterval = (!showingTrackInfo &&
                        !showingInfo) ?
                        86400000L : 0;
                // 86400000 ms is 24 hours, so a saved file up to one day old is accepted.
                loadPlaylist(updateInterval);
            } else {
                // Set up a static playlist from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.namespace = "Audio465810/playlist_893464_786971_465810";
                builder.origin = Playlist.Builder.Origin.STATIC;
                Resources res = getResources();
                builder.addTracks(
                        res.getStringArray(R.array.Audio465810_track_files),
                        res.getStringArray(R.array.Audio465810_track_titles),
                        res.getStringArray(R.array.Audio465810_track_descriptions),
                        res.getStringArray(R.array.Audio465810_track_types));
                builder.advance = Playlist.Advance.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // Show the playlist
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshVisible = playlistExpandable;
            }

            if (Audio465810_PlaylistManager.isExpanding(this)) {
                // Start indeterminate progress
                startRefreshProgress();
            }
        }

        // Capture volume buttons to adjust 'music' volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad is shown in contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme colors to the controls
        applyAccentColor(-1);
    }

    /**
     * Creates the two managed dialogs by id. The info dialog's inflated view is kept in
     * trackInfoView, because onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position; OK or cancel clears showingTrackInfo. Cancelling the waiting dialog stops the
     * loader and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case LOAD_TRACK_INFO_DIALOG_ID:
                // Waiting for track info to be loaded
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user canceled the loader
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(LOAD_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With showShareMenu set, the share entry is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share menu
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Show it on the toolbar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save the refresh action in case we need it later
        if (refreshVisible) {
            // Keeping the refresh item lets startRefreshProgress replace it with a spinner later.
            refreshItem = menu.findItem(R.id.refresh);

            // Show the spinner if it was requested before the menu existed
            if (refreshSpinning)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with a base-class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Cancel any loaders that are currently running
        if (trackInfoLoader != null) {
            // A running track info loader is cancelled with interruption allowed; the pending item
            // and the service reference are then dropped.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;

        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled set to false passes the item on to the base class as well. The shuffle entries
        // do this after applying their mode, and the repeat entries do it when no playlist exists.
        boolean handled = true;
        Intent intent;
        String message = null;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save the list position and rebuild the playlist
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text: with a loaded track, the service's now-playing text wrapped in
                // listening_to, plus the address for a stream. With no loaded track, describeItem
                // of the playlist's current item is used. If the text is still empty, it becomes
                // listening_to with this activity's title.
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (message.length() > 0)
                            message += ' ';
                        message += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The selection is also passed on to the base class
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The selection is also passed on to the base class
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }
        if (!handled) {
            // Call the base class in case it did not find an item to handle
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            } else {
                return false;
            }
        } else {
            return handled;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the scroll position and player state of the list
        saveListState();
        paused = false;
    }

    // Set track info dialog text fields
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it copies the stored
        // fields into trackInfoView. For the waiting dialog it starts loading, so showing that
        // dialog is what begins a fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each optional field shows its heading, divider and text only when the field is
                // not empty; otherwise all three are GONE, so no empty row remains.
                if (showingTrackInfo && trackInfoView != null) {
                    // Items are in the view, not the dialog
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));

                    // Show heading, line and text of each field, or hide them if the field is empty
                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the view has taken the new text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case LOAD_TRACK_INFO_DIALOG_ID:
                // Loader choice: a live stream queries its address through RemoteTrackInfoLoader
                // unless that address equals lastBadHtml, in which case the item is shown without
                // stream info. An asset is read from the APK asset file, and anything else goes to
                // StreamTrackInfoLoader with its uri. Each path reaches showTrackInfo, either
                // through the dispatcher or directly.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    ResponseDispatcher dispatcher;
                    if (item.type.isLiveStream()) {
                        // Check whether the station's address may be queried
                        if (isAddressAllowed(item.uri)) {
                            pendingItem = item;

                            dispatcher = new ResponseDispatcher() {
                                @Override
                                public void onResult(final TrackResult info) {
                                    Audio465810.this.showTrackInfo(item, info);
                                }
                            };

                            RemoteTrackInfoLoader task = new RemoteTrackInfoLoader(dispatcher);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            // Show the item without stream info
                            showTrackInfo(item, TrackResult.none());
                        }
                    } else {
                        pendingItem = item;
                        dispatcher = new ResponseDispatcher() {
                            @Override
                            public void onResult(final TrackResult info) {
                                Audio465810.this.showTrackInfo(item, info);
                            }
                        };
                        final TrackInfoLoader loader;
                        if (item.isAsset()) {
                            // Read the info from the APK asset holding the file
                            loader = new AssetTrackInfoLoader(dispatcher);
                            trackInfoLoader = loader;

                            // The asset path joins the playlist folder and the item uri: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty
                            // folder uses the uri alone. If the asset cannot be opened, the loader
                            // is dropped and the dialog shows the item with a null result, that
                            // is, its title only.
                            try {
                                String file = item.uri;
                                String path = playlist.folder;
                                if (path != null && !"".equals(path)) {
                                    file = path + '/' + file;
                                }
                                ((AssetTrackInfoLoader) loader).execute(getAssets().openFd(file));
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            loader = new StreamTrackInfoLoader(dispatcher);
                            trackInfoLoader = loader;

                            // Execute for the stream
                            ((StreamTrackInfoLoader) loader).execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for instance after a finished or cancelled load, the
                    // waiting dialog is removed on a later pass of the main thread's message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(LOAD_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu is about to
        // show.
        MenuItem item;
        SubMenu shuffleMenu;
        SubMenu repeatMenu;

        // Set current shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each request code to its RingtoneManager type and, when permission was granted,
        // sets the stored pendingTrack; a denial does nothing. Unknown codes go to the base class.
        // The pending pair is cleared afterwards in every case.
        int type;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so do the work
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrack, type);
                }
                break;

            case REQUEST_SET_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so do the work
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrack, type);
                }
                break;

            case REQUEST_SET_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so do the work
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrack, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Done with the request
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a managed playlist coming back to the foreground, the manager's last status decides
        // what happens. EXPANDED runs the expansion again, and SAVED reloads the file if it is at
        // most 24 hours old. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus state = Audio465810_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated for a configuration change
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being loaded
        // A non-null pendingItem means a load was in progress; onCreate restores it with
        // showingInfo set.
        if (pendingItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);

        // Save whether the Track Info dialog is displayed and its scroll position
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // Save the dialog's content
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Remember if we're displaying animated progress in the action bar
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        // refreshSpinning is restored in onCreate, so a spinner requested before recreation starts
        // once the new menu is built.
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshVisible);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type preference
        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // Bind to the audio service if not bound or binding
        if (!serviceBound && !serviceStarting) {
            // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
            // serviceStarting stays true until onStop, so a second onStart before the connection
            // arrives does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.chikhchoadev786971.app893464.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the download cache service
        if (!cacheServiceBound) {
            // The cache binding is requested whenever it is not live; its connection callback
            // points the service at the shared cache file again and starts a new sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver if there isn't one
        if (audioServiceReceiver == null) {
            // Receive events from the audio service to update interface
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null. onStop unregisters and nulls
            // all of them, so each start registers a fresh set on the local broadcaster.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
        }

        // Create receiver if there isn't one
        if (setRingtoneReceiver == null) {
            // Receive results from the ringtone service
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create receiver if there isn't one
        if (playlistManagerReceiver == null) {
            // Receive events from the playlist manager
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update in case the player is already running
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ask the playlist manager to save the playlist for us
        if (playlistExpandable && !Audio465810_PlaylistManager.isSaving(this)) {
            // A save the manager is already running is not started a second time.
            savePlaylist();
        }

        // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, and the sync
        // loops also stop at their next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with the binds made in onStart, and clearing serviceStarting lets
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget the interface elements that went away
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int titleColor) {
        // A barColor of -1 leaves the control panel's background alone. A titleColor of -1 makes
        // applyAccentColor fall back to the toolbar theme.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation started by cacheConnection. doInBackground walks the owner's
     * playlist and, for each track in the main cache, corrects the keep flag or state against the
     * files on storage. It also starts queued downloads when online, marks stale PLAYING or
     * STREAMING entries STOPPED, and returns whether anything changed. onPostExecute then redraws
     * the list on the main thread if there were changes.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio465810 owner;

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean built at the end of doInBackground.
            boolean changed = ((Boolean) result);

            // Update the list if there are changes and the task was not canceled
            if (!isCancelled() &&
                    changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            String filePath;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage mounted read-only still counts as available, since only the existence of
                // the files is checked.
                boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = ConnectivityChecker.isConnected();
                // With a service, each track is also compared with the player's current item;
                // without one, only the file checks in the second loop run.
                if (owner.audioService != null) {
                    boolean servicePlaylistCompatible = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, playerItem is AudioItem.empty() and
                    // servicePlaylistCompatible is false. As a result, every PLAYING or STREAMING
                    // entry in that pass is set to STOPPED and no track is marked as playing.
                    AudioItem playerItem = servicePlaylistCompatible ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    changed = false;
                    int count = owner.playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx) {
                        AudioItem item = owner.playlist.getItem(ndx);
                        if (item != null) {
                            filePath = item.uri;
                            boolean itemIsPlaying = false;

                            // Compare stream addresses without query parameters
                            if (playerItem != null && item.uri != null && playerItem.uri != null) {
                                String itemUrl = AudioItem.stripQuery(item.uri);
                                String serviceUrl = AudioItem.stripQuery(playerItem.uri);
                                itemIsPlaying = itemUrl.equalsIgnoreCase(serviceUrl);
                            }

                            // Do full processing only for tracks in the main cache
                            if (owner.cacheService.isAvailable(filePath)) {
                                // Flag rules: a downloaded flag whose file cannot be confirmed is
                                // cleared. An entry in state DOWNLOADED without the flag gets the
                                // flag back if its file exists, or drops to NONE if it does not.
                                // Each of these corrections reports a change.
                                CacheItem cacheItem = owner.cacheService.getItem(filePath);

                                // Clear the flag of missing downloaded files
                                if (cacheItem.downloaded) {
                                    // fileMissing is true when the file can't be confirmed: storage
                                    // is unmounted or the cached file is missing.
                                    boolean fileMissing = !(externalAvailable && owner.isFileAvailable(cacheItem.filePath));
                                    if (fileMissing) {
                                        // The file is unavailable; fix the flag
                                        owner.cacheService.setKeep(filePath, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check if a downloaded file is available
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = (externalAvailable && owner.isFileAvailable(cacheItem.filePath));
                                        if (available) {
                                            // The file is still here; set the flag
                                            owner.cacheService.setKeep(filePath, true);
                                        } else {
                                            // The file is gone
                                            owner.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Start queued downloads when connected
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while connected, and only for
                                // downloadable tracks that are not live streams.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Items no longer playing are stopped
                                    if (!servicePlaylistCompatible || !itemIsPlaying) {
                                        owner.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the play or stream state of the current track
                            if (servicePlaylistCompatible && itemIsPlaying) {
                                // The matched track then gets STREAMING or PLAYING while the
                                // player plays, or PAUSED while it is paused; other player states
                                // leave it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Player is paused
                                    owner.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: the same file rules apply, without download starts or play
                    // states.
                    changed = false;
                    int count = owner.playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx) {
                        AudioItem item = owner.playlist.getItem(ndx);
                        if (item != null) {
                            filePath = item.uri;

                            // Do full processing only if the item is in the main cache
                            if (owner.cacheService.isAvailable(filePath)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filePath);

                                // Clear the flag of missing downloaded files
                                if (cacheItem.downloaded) {
                                    boolean fileMissing = !(externalAvailable && owner.isFileAvailable(cacheItem.filePath));
                                    if (fileMissing) {
                                        // The file is unavailable; fix the flag
                                        owner.cacheService.setKeep(filePath, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check if a downloaded file is available
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = (externalAvailable && owner.isFileAvailable(cacheItem.filePath));
                                        if (available) {
                                            // The file is still here; set the flag
                                            owner.cacheService.setKeep(filePath, true);
                                        } else {
                                            // The file is gone
                                            owner.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Boxed so the raw AsyncTask can pass it to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither result needs an interface update
            String intentAction = intent.getAction();
            if (!"com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * and run the same steps, LOADED also asking for a save. NOT_LOADED starts an expansion, SAVED
     * needs no action, and ERROR stops the spinner when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // See if the service is playing this playlist
                boolean broadcastMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Temporarily hold the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Swap in the loaded playlist and copy the current modes into it
                Playlist newPlaylist = Audio465810_PlaylistManager.getCurrentPlaylist();
                // The match test above runs against the old playlist, before the swap, so it
                // reflects what the service held; a service with no playlist counts as a match.
                // The held modes, read from the mode preferences first, overwrite whatever the
                // loaded playlist carried.
                if (newPlaylist != null) {
                    // The manager hands the playlist over through its static getCurrentPlaylist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Merge the new playlist into the service playlist
                    mergePlaylist(playlist);

                    // Make sure the list is populated
                    updatePlaylistView();

                    // Set mode indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // After mergePlaylist, a matching service is given the adopted playlist object
                    // directly, so the service and this activity share it.
                    if (broadcastMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Set Music Control state
                    updatePlayerControls();

                    // Blink if paused
                    if (audioService != null && isPlaylistActive()) {
                        // Paused playback of this playlist starts the elapsed-time blink again.
                        if (audioService.getState() == AudioService.State.Paused)
                            startBlink();
                    }
                }

            } else if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist; build one from the resources
                expandPlaylist();
            } else if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // See if the service is playing this playlist
                boolean broadcastMatchesService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Temporarily hold the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Swap in the expanded playlist and copy the current modes into it;
                // the manager has saved it already
                Playlist newPlaylist = Audio465810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Merge the new playlist into the service playlist
                    mergePlaylist(playlist);

                    // Make sure the list is populated
                    updatePlaylistView();

                    // Set mode indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (broadcastMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stop progress indicator
                stopRefreshProgress();
            } else if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.mivorio.chikhchoadev786971.app893464.Audio465810.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // See what status we got
                String status = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus; valueOf throws for an
                    // unknown name.
                    PlaylistStatus loadState = PlaylistStatus.valueOf(status);
                    if (loadState == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshProgress();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Listen for state changes from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is dropped while the service plays another playlist, so the controls
            // only reflect this playlist's playback.
            String intentAction = intent.getAction();

            // Ignore events for other playlists
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.chikhchoadev786971.app893464.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.STATE");

                int playerTypeCode = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", 0);

                // Handle each state
                AudioService.State stateValue = AudioService.State.valueOf(state);
                // The STATE extra has to name an AudioService.State for valueOf. Stopped resets
                // the progress and clears the title unless it already shows no-track. Paused shows
                // play and blinks, and Playing refreshes all controls. Preparing shows the new
                // title with the pause button and zeroed progress.
                switch (stateValue) {
                    case Stopped:

                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clear the title string
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Playing:
                        // Set Music Control state
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Reset progress
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Force everything to update based on state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list rows are redrawn after every state change, whatever the state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int newPos = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.extra.SEEK_POSITION", 0);

                    // Update the bar directly for more efficiency
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormatter.format(newPos));
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String titleText = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.NOW_PLAYING_TEXT");

                // Show "no track" for empty text; clear the text while stopped
                if (titleText == null || titleText.length() == 0) {
                    // Empty text becomes no_track. Otherwise, while the player is stopped, the
                    // text is cleared to an empty title unless the status already shows no-track.
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    titleText = "";
                }
                setStatusText(titleText);
            } else if ("com.mivorio.chikhchoadev786971.app893464.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.mivorio.chikhchoadev786971.app893464.broadcast.ERROR".equals(intentAction)) {
                // Set the title bar to the current error so it stays there
                String titleText = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (null != titleText) {
                    setStatusText(titleText);
                }
            }
        }
    }
}
