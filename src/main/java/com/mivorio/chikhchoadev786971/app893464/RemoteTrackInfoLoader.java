/*
 * Runs on the AsyncTask's background thread: it fetches one short text page from the stream's host
 * with five-second connect and read timeouts, splits it into seven fields and fills a TrackResult.
 * TrackInfoLoader then hands that result to the dispatcher on the main thread.
 */
package com.mivorio.chikhchoadev786971.app893464;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics page, 7.html at the root of the stream's address. Its body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (bitrate in kbps; the song title may itself hold commas). Any other answer, or none, gives
 * TrackResult.none().
 */
class RemoteTrackInfoLoader extends TrackInfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is short; a server that sends audio here instead is cut off
    private static final int MAX_PAGE_BYTES = 8192;

    RemoteTrackInfoLoader(ResponseDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Example: "http://host:8000/;stream.mp3" reads "http://host:8000/7.html"
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 ends here without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackResult.none();

            InputStream in = connection.getInputStream();
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            // read may return fewer bytes than asked, so the loop keeps filling from the current
            // length; it stops at end of stream, where read returns -1, or when the buffer is
            // full, so a longer body is cut at 8192 bytes.
            while (length < page.length && (count = in.read(page, length, page.length - length)) > 0)
                length += count;
            // Stripping tags turns a page such as <body>3,1,9,50,20,128,Artist - Song, Live</body>
            // into plain fields, and the limit of 7 keeps every comma after the sixth inside the
            // title, here "Artist - Song, Live".
            String[] fields = new String(page, 0, length, "UTF-8")
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than six commas means the body is not the statistics line.
            if (fields.length < 7)
                return TrackResult.none();

            TrackResult result = new TrackResult(fields[6]);
            result.currentListeners = parse(fields[0]);
            result.status = parse(fields[1]);
            result.peakListeners = parse(fields[2]);
            result.maxListeners = parse(fields[3]);
            result.uniqueListeners = parse(fields[4]);
            result.bitrate = parse(fields[5]);
            return result;
        } catch (IOException | RuntimeException ex) {
            // No answer, a field that isn't a number, or an address that isn't http(s)
            return TrackResult.none();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static int parse(String field) {
        return Integer.parseInt(field.trim());
    }
}
