package com.pritarex.annoyingsounds;

/**
 * The status line of a stream server's /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The song title may hold commas of its own.
 */
public class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The status that stands for none; compared by identity.
     */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page; throws IllegalArgumentException for one without the seven fields.
     */
    static ShoutcastStatus parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if(fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status: " + body);
        }
        ShoutcastStatus status = new ShoutcastStatus();
        status.currentListeners = Integer.parseInt(fields[0].trim());
        status.online = Integer.parseInt(fields[1].trim());
        status.peakListeners = Integer.parseInt(fields[2].trim());
        status.maxListeners = Integer.parseInt(fields[3].trim());
        status.uniqueListeners = Integer.parseInt(fields[4].trim());
        status.bitrate = Integer.parseInt(fields[5].trim());
        status.songTitle = fields[6].trim();
        return status;
    }
}
