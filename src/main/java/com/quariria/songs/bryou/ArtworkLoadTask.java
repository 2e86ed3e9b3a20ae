/*
 * Fetches a live stream's status page and turns it into StreamMetadata for the listener.
 * doInBackground reports each failure through onStatus, then returns an empty result rather than
 * null. onPostExecute hands whatever doInBackground returned to onResult, so a failed fetch
 * reaches the listener twice: first as a status, then as empty metadata.
 */
package com.quariria.songs.bryou;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html beside the stream's address, and reads its report.
 * A failure is told to the listener's onStatus, and the result is then empty.
 */
final class ArtworkLoadTask extends TrackInfoTask<String, StreamMetadata> {
    private final PlaylistLoader.Listener listener;

    ArtworkLoadTask(PlaylistLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Stream servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any code other than 200 leaves the try without returning and is reported below
                // as STATUS_FETCH_FAILED, the same as an IOException.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                    // parse returns null when the body, decoded as UTF-8, is not a status page,
                    // which gets its own status.
                    StreamMetadata metadata = StreamMetadata.parse(page.toString("UTF-8"));
                    if (metadata != null) {
                        return metadata;
                    }
                    listener.onStatus(url, PlaylistLoader.STATUS_NOT_A_STATUS_PAGE);
                    return StreamMetadata.empty();
                }
            } finally {
                // Runs on every path out of the inner try, including the returns and a thrown
                // IOException.
                connection.disconnect();
            }
        } catch (IOException ignored) {
        }
        listener.onStatus(url, PlaylistLoader.STATUS_FETCH_FAILED);
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onResult(metadata);
    }
}
