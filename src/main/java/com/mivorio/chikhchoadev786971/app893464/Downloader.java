/*
 * Fetches one URL over HTTP into a local file and reports progress to a callback that can stop the
 * transfer. download opens the connection and rejects error statuses and listed content types. It
 * then copies the body into toFile plus ".part" and calls onProgress each time another
 * getChunkSize() bytes have arrived. A last onProgress with the full count follows the loop. Only
 * if neither call cancels is the partial file renamed onto toFile. Everything runs on the calling
 * thread, which blocks for the whole transfer.
 */
package com.mivorio.chikhchoadev786971.app893464;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class Downloader {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        // Returns true when the download is cancelled
        boolean onProgress(long downloadedBytes);

        int getChunkSize();
    }

    private Downloader() {
    }

    /**
     * The data goes to a temporary file beside toFile, which is renamed to toFile only once the
     * download is complete. A cancelled or failed download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File tempFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above throw before any file is written, so the finally block has
            // no partial data to remove.
            if (code >= 400) {
                throw new IOException("HTTP error " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" has the base type "text/html"
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String mimeType : unacceptableMimeTypes) {
                    if (baseType.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + baseType + " for " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, so the callback sees 0
            // for an unknown size.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            long downloaded = 0;
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[16384];
                // Example with a chunk size of 65536 and 16384-byte reads: the first report comes
                // after four reads, at 65536, and the next at 131072. Bytes that arrive after the
                // last report reach the callback only through the call after the loop.
                long nextReport = callback.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextReport) {
                        if (callback.onProgress(downloaded)) {
                            cancelled = true;
                            break;
                        }
                        nextReport = downloaded + callback.getChunkSize();
                    }
                }
            } finally {
                // Closing before the rename flushes the data into the file and releases it.
                out.close();
                in.close();
            }
            // A cancel here or in the loop returns without an exception. complete stays false, so
            // the finally block deletes the partial file and toFile is left untouched.
            if (cancelled || callback.onProgress(downloaded)) {
                return;
            }
            if (!tempFile.renameTo(toFile)) {
                // renameTo may refuse to replace an existing file on some file systems
                toFile.delete();
                if (!tempFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + toFile);
                }
            }
            complete = true;
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }
}
