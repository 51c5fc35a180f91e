/*
 * Plays the current Playlist one MediaPlayer at a time: startTrack releases the old player, opens
 * the item from assets, a downloaded cache file or its address, and prepares it asynchronously;
 * onPrepared starts it, and onCompletion or the PREVIOUS and NEXT intents pick the next index from
 * the playlist. Every state change is copied into playlist.playerState and broadcast. A PLAY for a
 * playlist the service does not hold is parked until onPlaylistLoaded delivers it. Player calls
 * and fields are used on the main thread; the static hooks post onto it.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the tracks of a playlist with a MediaPlayer. Intents start, pause, stop and
 * move between tracks; every change is reported by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Actions stay private; other code gets them from the get*Action methods.
     */
    private static final String ACTION_PLAY = "com.mivorio.chikhchoadev786971.app893464.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.chikhchoadev786971.app893464.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.chikhchoadev786971.app893464.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.chikhchoadev786971.app893464.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.chikhchoadev786971.app893464.audio.action.NEXT";
    private static final String ACTION_START = "com.mivorio.chikhchoadev786971.app893464.audio.action.START";

    /**
     * Preparing lasts from startTrack until onPrepared; position and duration are read only in
     * Playing or Paused.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * The running instance, set in onCreate and cleared in onDestroy, both on the main thread.
     * The playlist manager reaches the service through it.
     */
    private static AudioService instance;
    public int errorCount;              // Tracks that failed since the owner last reset it
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;      // The item in the player; null while stopped
    /**
     * True when the current track plays from its address instead of an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Set by PLAY and START intents and sent in every STATE_CHANGED broadcast; kept when an intent
     * lacks the extra.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;
    /**
     * A PLAY intent for a playlist the service did not hold leaves these set until the playlist
     * manager hands that playlist over. setAutoPlay(false) drops the request.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Stays -1 until a request parks a track.
     */
    private int pendingTrack = -1;

    // Called from the playlist manager's worker thread
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps field access on one thread; instance is read when the
        // runnable runs, so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The requested playlist is accepted once: autoPlay is cleared before playing, so
                // a second delivery of the same id is ignored.
                if (service != null && service.autoPlay && loaded != null &&
                        loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    // startTrack rather than play, so the track starts from the beginning.
                    service.startTrack(service.pendingTrack);
                }
            }
        });
    }

    // Called from the playlist manager's worker thread: a service holding the same playlist plays
    // on from the expanded copy, also when no screen is there to merge it
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded.isSamePlaylist(service.playlist)) {
                    // The playing track stays current, as Audio465810.mergePlaylist keeps it
                    int index = service.playlist.getCurrentIndex();
                    // If the index now points at another item, the current item is found by
                    // equality; indexOf gives -1 when it is gone, and the expanded copy then keeps
                    // its own current index.
                    if (!AudioItem.isSameItem(expanded.getItem(index), service.currentItem))
                        index = expanded.items.indexOf(service.currentItem);
                    if (index != -1)
                        expanded.setCurrentIndex(index);
                    // Only the playlist is swapped; setPlaylist does not touch the player, so
                    // playback goes on.
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set after broadcaster, so the hooks never reach a service without one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A bound activity may still ask for the position: nothing plays any more
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYLIST_ID");
            // A PLAY naming another playlist is deferred; with no load intent it is dropped and
            // playback stays as it was.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask the playlist manager for that playlist; onPlaylistLoaded plays the track
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrack = index;
                    autoPlay = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent undoes the request, so a later
                        // onPlaylistLoaded for that id is ignored.
                        autoPlay = false;
                    }
                }
            } else {
                // Same playlist or no id: play within the held playlist, index 0 when the extra is
                // absent.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE outside Playing is ignored, Preparing included.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                startTrack(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                advance(playlist.next(Playlist.Trigger.MANUAL));
        } else if (ACTION_START.equals(action)) {
            // START only records the player type; nothing plays.
            playerType = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", playerType);
        }
        return START_NOT_STICKY;
    }

    // Play the track, or go on with it when the player already holds it
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // Same item and not stopped: Paused resumes, while Playing and Preparing are left alone,
        // so a PLAY of the playing index does not restart it.
        if (state != State.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void advance(int index) {
        // -1 means the playlist ends here
        if (index == -1)
            stop();
        else
            startTrack(index);
    }

    // Open the track in a new player and prepare it; onPrepared starts it
    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // onPrepared and onError compare against player, so callbacks from a replaced player are
        // ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder; e.g. folder "pl" and uri
                // "a.mp3" open "pl/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns,
                    // so it is closed right away.
                    fd.close();
                }
                streaming = false;
            } else {
                // A downloaded copy of a remote track plays from its file
                String path = item.type == AudioItem.Type.REMOTE ? getDownloadedPath(playlist.getItemKey(index)) : null;
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException | IllegalArgumentException e) {
            // fail stops and reports; playback does not move on to another track.
            fail();
            return;
        }
        // Preparing and the track broadcasts go out before prepareAsync, so listeners hear of the
        // new track before it starts.
        setState(State.Preparing);
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.TRACK_CHANGED"));
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    private String getDownloadedPath(String key) {
        AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
        // Only the map registered as "audio_cache.dat" is consulted; its path is used only when
        // the entry is marked downloaded and the file still exists.
        String path = (map != null && map.isDownloaded(key)) ? map.getPath(key) : null;
        return (path != null && new File(path).exists()) ? path : null;
    }

    private void stop() {
        // Works in any state; a repeat stop broadcasts Stopped and the empty text again.
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(State.Stopped);
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.NOW_PLAYING_TEXT", ""));
    }

    // Stop and report the track in the player, which could not be played
    private void fail() {
        // The title is taken before stop clears currentItem, after which the text would be empty.
        String title = getNowPlayingText();
        // errorCount is only ever increased here.
        errorCount++;
        stop();
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.ERROR")
                .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the state too, so code holding only the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.STATE", newState.name())
                .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PLAYER_TYPE", playerType));
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced while it was preparing is ignored.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and shuffle modes choose the next track
        advance(playlist != null ? playlist.next(Playlist.Trigger.END_OF_TRACK) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes on the current state; the player is not touched.
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition() {
        // -1 outside Playing and Paused, where player may be null or still preparing.
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Falls back to the uri when the title is null or empty.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int ms) {
        if (state == State.Playing || state == State.Paused) {
            // Ignored in Stopped and Preparing; a seek is broadcast with its target in ms.
            player.seekTo(ms);
            broadcaster.sendBroadcast(newBroadcast("com.mivorio.chikhchoadev786971.app893464.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.chikhchoadev786971.app893464.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF here and SEQUENTIAL in getPlaylistMode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is discarded.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
