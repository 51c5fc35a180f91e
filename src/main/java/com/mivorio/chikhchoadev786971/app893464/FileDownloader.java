/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras, and downloadFile resolves the target path, holds a
 * Wi-Fi lock and runs Downloader.download with a ProgressReporter as callback. CANCEL intents are
 * acted on in onStartCommand on the main thread. It flags the running download through the
 * volatile fields cancelled, cancelReported, fromUri, timestamp and progressReporter, which both
 * threads share. The DOWNLOADING, DOWNLOADED, ERROR, CANCELLED and PROGRESS broadcasts copy the
 * request's extras so receivers can match them to it.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Shared between onStartCommand, onDestroy and the worker thread, and reset at the start of
     * each download.
     */
    private volatile boolean cancelled;

    // Set when onStartCommand has broadcast CANCELLED for the running download
    private volatile boolean cancelReported;

    /**
     * Request time of the running download, used to ignore CANCEL intents older than it; 0 when
     * the request gave none.
     */
    private volatile long timestamp;

    /**
     * URI of the running download; a CANCEL must match it unless the CANCEL carries no URI.
     */
    private volatile String fromUri;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the current reporter, whose onProgress hands the flag back to the Downloader
        // while the worker is mid-transfer.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download request
        if ("com.mivorio.chikhchoadev786971.app893464.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel applies to the download running when it came, never to this one
        cancelled = false;
        cancelReported = false;
        this.fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.chikhchoadev786971.app893464.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.chikhchoadev786971.app893464.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing target is downloaded again unless the request
        // sets this extra to false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.OVERWRITE", true);

        // When FROM_URI is missing, the ERROR broadcast carries a null FROM_URI.
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null means an IOException already sent ERROR; an IllegalArgumentException for an
        // unguessable file name is not caught here and leaves this method.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success: no DOWNLOADED broadcast is sent once cancelled is set,
        // even if a file was returned. CANCELLED goes out once, here unless onStartCommand sent it.
        if (cancelled) {
            if (!cancelReported)
                broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means ERROR was already broadcast, so nothing more is sent for this request.
        if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    /**
     * Runs on the main thread while a download may run on the worker, so it only sets flags and
     * broadcasts. The intent is still passed to the superclass, so the CANCEL is queued too and
     * onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.chikhchoadev786971.app893464.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.chikhchoadev786971.app893464.extra.TIMESTAMP", 0);
                // A cancel is too old only when both times are nonzero and it predates the running
                // download: with running 100, a cancel at 90 is ignored, while 100, 120 or 0 pass.
                boolean tsOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A CANCEL with no URI stops whatever is running; an empty URI never matches;
                // otherwise the URI must equal the running one and the time check must pass.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && tsOk)) {
                    // Set before the broadcast so onHandleIntent does not send a second CANCELLED
                    // for the same download.
                    cancelReported = true;
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    // Reports the URI of the running download, not the one in the cancel request.
                    // The service goes on with the downloads queued behind it.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback of the running download, replaced for each download so a cancel flags only the
     * current one.
     */
    volatile ProgressReporter progressReporter;

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sourceIntent) {
        if ((fromUri == null) || (toPath == null))
            return null;

        // toPath may name a directory; then a file name is guessed from the URI and the file is
        // placed inside that directory.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        /*
		 * If overwrite==false, we return the existing file without checks, if
		 * it exists.
		 */
        if (!overwrite && toFile.exists())
            return toFile;

        // The lock is not reference counted, so one release frees it. The finally block releases
        // it on every exit path, exceptions included.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);

            // The reporter gets a copy of the request intent, whose extras go into each PROGRESS
            // broadcast.
            progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
            // Any return without an IOException leads to toFile being returned; onHandleIntent
            // then picks DOWNLOADED or CANCELLED by the cancelled flag.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes ERROR_MESSAGE, and the method falls through to return
            // null.
            broadcastError(fromUri, e.getMessage(), sourceIntent);

        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each broadcast copies the request's extras first, then sets FROM_URI and its own fields, so
     * these overwrite same-named request extras.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Also sent for missing parameters, where fromUri may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * From onStartCommand, sourceIntent is the CANCEL intent, so the copied extras are the cancel
     * request's, not the download's.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and carries the per-download cancel flag
     * set from onStartCommand and onDestroy.
     */
    private final class ProgressReporter implements Downloader.ProgressCallback {

        private String fromUri;

        /**
         * Stays 0 until setTotalBytes is called, which gives the minimum chunk size.
         */
        private long totalBytes;

        volatile boolean cancelled;

        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
            return cancelled;
        }

        // 5% of the total size, but no less than 2 MiB
        @Override
        public final int getChunkSize() {
            // For a 10 MiB total, 5% is 0.5 MiB, so 2 MiB is used; for 100 MiB the chunk is 5 MiB;
            // a total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    /**
     * The total is whatever setTotalBytes last set, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.chikhchoadev786971.app893464.FileDownloader.broadcast.PROGRESS");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.PROGRESS_BYTES", progress);
        resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
}
