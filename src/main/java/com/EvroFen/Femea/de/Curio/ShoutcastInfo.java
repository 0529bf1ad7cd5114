/*
 * parse makes a new instance from a fetched page or returns null, while empty() always returns the
 * same instance with every count 0 and a blank title. Callers read the numbers from the public
 * fields and the title through getSongTitle, which never yields null because the field starts as
 * "" and parse only ever stores a trimmed split part in it.
 */
package com.EvroFen.Femea.de.Curio;

/**
 * A live stream's status as a SHOUTcast v1 server reports it on its /7.html page: seven
 * comma-separated fields in the body, in the order current listeners, status (1 = online), peak,
 * max, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared "no stream info" instance; callers compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" when there is none; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Parses a /7.html page, null when it does not hold the seven fields. */
    static ShoutcastInfo parse(String html) {
        // Tags are searched in a lower-case copy so that <BODY> matches too, and the indexes found
        // are then used on the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // The end tag is searched from the start tag on; with no start tag the search begins at 0,
        // and the check below returns null anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // Skips the six characters of "<body>"; the limit of 7 leaves commas inside the title
        // alone, so "3,1,9,100,2,128,Song, Part Two" gives the title "Song, Part Two".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
