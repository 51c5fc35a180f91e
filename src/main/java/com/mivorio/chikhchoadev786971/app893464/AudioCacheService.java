/*
 * Keeps a map of cached audio items for the current cache file and drives worker services that
 * download audio, load and save that map, and mark items downloaded in other cache files. Requests
 * arrive as onStartCommand actions or as calls through the binder, and download() queues a URI,
 * starts FileDownloader and records the URI as pending. Four inner receivers take the workers'
 * local broadcasts, update item states, send play intents and re-broadcast AudioCache events. A
 * foreground notification stays up while counted downloads run, and the map is saved if it changed
 * since the last save, when the last download ends and on destroy.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Optional second listener, called after each STATUS_CHANGE broadcast; the status callback
     * skips it while it is null.
     */
    private AudioCacheOperations.StatusCallback clientListener;
    /**
     * Set in onCreate; every send helper and all four receivers use it, so these broadcasts stay
     * inside the app process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Map for currentFileName. It is replaced by setCurrentFile and by a merge in the loader
     * receiver, and it is null after onDestroy, which is why the public accessors check it before
     * use.
     */
    AudioCacheMap cacheMap;
    /**
     * Set only when the saver reports SAVED for savingFileName; hasChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and after a load or merge, so a change stamped at 2000 after
     * a save at 1500 makes hasChanged true.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs queued or downloading. It is created on first add and set back to null when it empties,
     * so null means nothing is pending; isPending accepts null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name whose save worker is running, or "" when none; a second save of the same name is
     * dropped until the saver answers.
     */
    private String savingFileName;
    /**
     * Name whose load worker is running, or "" when none; startLoad drops a repeat request for
     * this name.
     */
    private String loadingFileName;
    /**
     * Name of the cache file that cacheMap belongs to; downloads carry it so their results can be
     * matched to this cache.
     */
    String currentFileName = "";
    /**
     * Load waiting for a save to end; the saver receiver starts it on SAVED, CANCELLED or ERROR
     * and then clears it.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted toward the foreground notification: raised in download(), lowered in
     * markCompleted, which clamps it at zero.
     */
    private int activeDownloads;
    // Download-and-play requests that came while their download was already under way
    private final Map<String, PendingIntent> waitingPlays = new ConcurrentHashMap<String, PendingIntent>();

    /**
     * Static, so registered maps outlive a single service instance; the public static accessors
     * let other classes reach a map by its file name.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * A null map removes the entry for the name; a null or empty name is ignored. The concurrent
     * map is created on the first registration.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(fileName, map);
                } else {
                    sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && sCacheMaps != null) {
            map = sCacheMaps.get(fileName);
        }
        return map;
    }


    /**
     * Turns the map's delete outcome into a DELETED broadcast or an ERROR broadcast whose
     * localized message names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Stamping lastChangeTime here is what makes hasChanged true, so any status change leads to a
     * later save; the state goes out as its enum name.
     */
    private AudioCacheOperations.StatusCallback statusListener = new AudioCacheOperations.StatusCallback() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILE", fileName);
            broadcaster.sendBroadcast(broadcastIntent);
            if (clientListener != null) {
                clientListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Reads the flag "notfound_" plus the name from the private preferences "AudioCacheService";
     * false when the name is empty or the flag was never set. The name must not be null, since its
     * length is read directly.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads; apply() writes to storage in the background, while
     * later reads through the same preferences already see it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when a status change or load happened after the last confirmed save; both start at
     * zero, so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the map under currentFileName; startSave still skips it if that name is already being
     * saved or is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * The set holds each URI once, so adding a URI that download() already added changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a worker gives no details.
     */
    final void sendError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to a key, carrying a message for display.
     */
    final void sendErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILE", key);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * DOWNLOADED event with the source URI and the local path it was written to.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * DELETED event with the key and the path of the removed file.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * LOADED event sent after a load or a merge has been applied to cacheMap.
     */
    final void sendLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * CANCELLED event for a load or save of the named cache file.
     */
    final void sendCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // True if the file is pending download (queued or in progress)
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sets loadingFileName before starting AudioCacheLoader, so a repeat call for the same name is
     * dropped until the loader answers. A null, empty or already-loading name does nothing.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * With no map registered under the name, a new empty map is made, registered and loaded. With
     * one registered, it gets this service's listeners and, if merge is set, takes in the entries
     * of the current map before it becomes current. Example: switching from "a" to a registered
     * "b" with merge keeps a's entries inside b.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap newNamedCacheMap = getRegisteredMap(fileName);
        if (newNamedCacheMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusCallback = statusListener;
            registerMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            newNamedCacheMap.deleteListener = mapDeleteListener;
            newNamedCacheMap.statusCallback = statusListener;
            if (merge && cacheMap != null && newNamedCacheMap != cacheMap) {
                newNamedCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newNamedCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void startSaveFor(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, which is given only the name.
     * Null or empty names, a null map and a save already running for this name are ignored.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            saveIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On Android 8 and later a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Built once and reused, so the start notification and later progress updates change the same
     * builder; its channel id matches the channel made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Plain download: no overwrite and no playback.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or no
     * connection is available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending URI is not started again; its play intent waits until DOWNLOADED arrives, and
        // a later request for the same URI replaces the earlier intent.
        if (isPending(fromUri)) {
            if (autoPlay && autoPlayIntent != null) {
                waitingPlays.put(fromUri, autoPlayIntent);
            }
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, a cached copy is ignored and downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                // A downloaded flag with no file on disk falls through to a new download.
                if (file.exists()) {
                    // Already in cache
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Download and play plays the copy that is there
                    if (autoPlay) {
                        sendPlay(autoPlayIntent);
                    }
                    return true;
                }
            }
            // ConnectivityChecker is set up in onCreate; without a connection nothing is queued
            // and the method returns false.
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created first so the downloader can write its target
                // path.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // The path is stored on the item and read back for TO_PATH, so the map and the
                // downloader use the same location.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", autoPlay);
                // The download carries currentFileName, so its results can be matched to this
                // cache even if the current file changes before it ends.
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.OVERWRITE", overwrite);
                // An HTML response is listed as unacceptable, so a page served in place of audio
                // is not stored as the file.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.chikhchoadev786971.app893464.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Show download notification, only for a download that starts
                NotificationCompat.Builder builder = getNotificationBuilder();
                Notification downloadNotification = builder.setContentText("").build();
                // Counted before startForeground; each start reuses one notification id, so
                // concurrent downloads share one notification.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, downloadNotification);
                startService(downloadIntent);
                // Added last, so a second request for this URI from now on only stores its play
                // intent.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when offline, even for a local file, and when the key is not downloaded.
     * Returns true when the file is being deleted in the background or was already gone; the
     * result of the delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFromCache(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!ConnectivityChecker.isAvailable()) {
                return false;
            }
            if (cacheMap.isDownloaded(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the item is marked not downloaded and READY again, so a later
                        // download() fetches it anew.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    sendDeleted(key, path);
                                } else {
                                    sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleter.execute(new String[]{path});
                        return true;
                    } else {
                        // A missing file only clears the flags, with no broadcast.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        // With no map, an empty item is returned rather than null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * The downloaded flag of the item is set directly, with no file work.
     */
    public final void setKeep(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * True when the map has an entry for the key, whether or not it is downloaded.
     */
    public final boolean isAvailable(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return cacheMap != null ? cacheMap.isDownloaded(key) : false;
    }

    /**
     * Empty string when there is no map.
     */
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, so clients call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again, rather than onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // Called only the first time the service is started
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; the id must match the "audio_cache" id the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that survives from earlier is kept, unless it is the shared EMPTY map, which must
        // not be changed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusCallback = statusListener;
        // Register to receive broadcast messages from the FileDownloader service
        if (downloaderReceiver == null) {
            // Progress and results from FileDownloader, for downloads of any cache file; the
            // receiver filters them.
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register to receive broadcast messages from the AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registration resets the name so no stale save blocks the next one.
                savingFileName = "";
            }
        }
        // Register to receive broadcast messages from the AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, no stale load blocks the next startLoad.
                loadingFileName = "";
            }
        }
        // Register to receive broadcast messages from the AudioCacheUpdater
        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater after it marks a download in a cache file that is not
            // current.
            IntentFilter filter = new IntentFilter("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM only make sure the service runs.
     * START_NOT_STICKY means Android does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM need no further work here
        if (!action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.START")) {
            if (action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache file, when there is
                // one.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save runs only if a change happened since the last
                // save.
                if (!intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.ONLY_IF_CHANGED", false)
                        || hasChanged()) {
                    startSaveFor(fileName);
                }
            } else if (action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
                // Same fallback to currentFileName as for saving.
                startLoad((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName : fileName);
            } else if (!action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI"),
                            intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.chikhchoadev786971.app893464.AudioCache.action.DELETE")) {
                    deleteFromCache(intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so no worker reply arrives during shutdown; then a final save
     * is started if needed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current cache, if it is more recent than the last time it was saved
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its callbacks are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * A null intent does nothing, and one cancelled by its creator is ignored.
     */
    private static void sendPlay(PendingIntent playIntent) {
        if (playIntent != null) {
            try {
                playIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * Ends one counted download. Example: with two active, the first call leaves one and changes
     * nothing else; the second reaches zero, saves if changed and removes the notification. The
     * count never goes below zero.
     */
    private void markCompleted() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Make sure the current cache is up-to-date in storage
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Applies the loader's results: a loaded map becomes current or is merged into it, and cancels
     * and errors are passed on only for the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
                // Merge mode takes an older cache file into the current one. The older map
                // receives the current entries, becomes current and is registered under
                // currentFileName; its file is deleted, flagged as not found, and dropped from the
                // registry.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap fromMap = getRegisteredMap(fileName);
                        if (fromMap != null) {
                            fromMap.deleteListener = mapDeleteListener;
                            fromMap.statusCallback = statusListener;
                            if (fromMap != cacheMap && cacheMap != null) {
                                fromMap.mergeFrom(cacheMap);
                            }
                            cacheMap = fromMap;
                            registerMap(currentFileName, cacheMap);
                            // The old cache file lives in the app's private files directory.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {

                                    }
                                });
                                fileDeleter.execute(new String[]{path});
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (sCacheMaps != null) {
                                sCacheMaps.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Notify changes
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                    }
                } else {
                    // A plain load is applied only if it is for the current file; results for
                    // another name are ignored.
                    if (fileName.equals(currentFileName)) {
                        // If nothing is registered under the name, setCurrentFile makes an empty
                        // map and its startLoad is skipped, because loadingFileName still equals
                        // this name; hence loadingFileName is cleared afterwards.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Notify changes
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        // We're done
                        loadingFileName = "";
                    }
                }
            }
        } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
            // Only the load in progress is cancelled; answers for other names are ignored.
            if (fileName != null && fileName.equals(loadingFileName)) {
                sendCancelled(fileName);
                loadingFileName = "";
            }
        } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE", false);
            // In merge mode a missing old file is recorded so isNotFound reports it, with no error
            // broadcast.
            if (mergeAndDelete) {
                // The old cache file to merge was not found, mark it as not found
                markNotFound(AudioCacheService.this, fileName);
            } else {
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }
        } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE", false);
            // Errors in merge mode are dropped; only the load in progress reports an error.
            if (!mergeAndDelete) {
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendError();
                    loadingFileName = "";
                }
            }
        }
        }
    }

    /**
     * Each answer for the save in progress clears savingFileName and then starts the queued load;
     * answers for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Setting this to now makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to downloads for the current cache file, and to downloads for other caches whose URI
     * the current map also holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUDIO_CACHE_FILENAME");
            // False for a download started while another cache file was current, or with no cache
            // file name at all.
            boolean matchesCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The set ignores a URI that download() already added and registers one
                        // whose download started some other way.
                        addPending(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.chikhchoadev786971.app893464.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // If Autoplay was requested, send the Autoplay intent
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            sendPlay((PendingIntent) intent.getParcelableExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY_INTENT"));
                        }
                        sendPlay(waitingPlays.remove(fromUri));
                        // Downloads neither for the current cache nor pending are not counted as active
                        boolean isPreFetch = !matchesCurrentFile && !isPending(fromUri);
                        // Remove from the pending downloads list (queued or in-progress)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the DOWNLOADED message
                        sendDownloaded(fromUri, path);
                        // Indicate we are done
                        if (!isPreFetch) {
                            markCompleted();
                        }
                    }
                    // Runs even when the current map lacks the URI, so the download is still
                    // recorded in its own cache file.
                    if (!matchesCurrentFile) {
                        // Not for the current cache: let the AudioCacheUpdater mark the item as downloaded
                        String key = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                            && key != null && !key.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            // Create the intent for the service passing along all the extras we got in the FileDownloader intent
                            // plus our extras needed to set the Downloaded status on the correct file in the correct AudioCacheMap
                            Intent sendIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras are copied, so the updater also gets AUTOPLAY and the
                                // play intent, which come back with its SAVED reply.
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            sendIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.KEY", key);
                            sendIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PATH", toPath);
                            // The updater's reply is handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.chikhchoadev786971.app893464.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.chikhchoadev786971.app893464.extra.TOTAL_BYTES", 0);
                        // Update status notification
                        String path = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH");
                        // Get just the fileName part of the path
                        String fileName = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            fileName = pos >= 0 ? path.substring(pos + 1) : path;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification downloadNotification = builder.setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(fromUri)) {
                        // Any stored play request for the URI is dropped, since nothing will
                        // arrive to play.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        waitingPlays.remove(fromUri);
                        // Only counted downloads lower the count, the same rule that DOWNLOADED
                        // uses.
                        if (matchesCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Indicate we are done
                            markCompleted();
                        }
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        waitingPlays.remove(fromUri);
                        // A message from the downloader is passed on; without one a generic error
                        // is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorMessage(fromUri, errorMessage);
                        } else {
                            sendError();
                        }
                        if (matchesCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Indicate we are done
                            markCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to SET_DOWNLOADED for cache files that are not current: sends any play
     * intent, then broadcasts DOWNLOADED, and ends the count only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        sendPlay((PendingIntent) intent.getParcelableExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUTOPLAY_INTENT"));
                    }
                    // The key is usually already out of the pending set if the downloader receiver
                    // handled its DOWNLOADED, so in that case only the broadcast is sent.
                    if (isPending(key)) {
                        // Remove from the pending downloads list (queued or in-progress)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the DOWNLOADED message
                        sendDownloaded(key, path);
                        markCompleted();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.KEY");
                // A cancelled update only ends the count for a key that is still pending; nothing
                // is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove from the pending downloads list (queued or in-progress)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    markCompleted();
                }
            } else if ("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.KEY");
                // Same rule for errors: a pending key leaves the set and ends the count, with no
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key) ) {
                    // Remove from the pending downloads list (queued or in-progress)
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    markCompleted();
                }
            }
        }
    }

}
