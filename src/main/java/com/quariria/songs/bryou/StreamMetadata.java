/*
 * Turns a status page into a value object: tags are stripped, the text is split into six integers
 * and a title, and any malformed page gives null. empty() returns one shared blank instance.
 */
package com.quariria.songs.bryou;

/**
 * What a live stream's status page reports: "current,status,peak,max,unique,bitrate,song title".
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song on air. */
    String getDescription() {
        return songTitle;
    }

    /** The report in a status page, or null when the page holds none. */
    static StreamMetadata parse(String html) {
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,Hello, World" gives the
        // title "Hello, World".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven comma-separated fields holds no report.
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
