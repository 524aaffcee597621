package com.lormelix.mydu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's state as its server's SHOUTcast-style /7.html stats page gives it. The page's
 * body holds, comma-separated: current listeners, stream status (1 = online), peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
final class DataResult {

    /** Stands for "no stream data"; callers compare against it by identity. */
    private static final DataResult EMPTY = new DataResult(new String[0]);

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamName;

    private DataResult(String[] fields) {
        currentListeners = number(fields, 0);
        online = number(fields, 1);
        peakListeners = number(fields, 2);
        maxListeners = number(fields, 3);
        uniqueListeners = number(fields, 4);
        bitrate = number(fields, 5);
        streamName = (fields.length > 6) ? fields[6].trim() : "";
    }

    static DataResult empty() {
        return EMPTY;
    }

    /**
     * @return The song title the stream is sending, "" when the page gives none.
     */
    String getStreamName() {
        return streamName;
    }

    /**
     * Parses a stats page. Fields missing at the end, or not numbers, read as 0 (the title as "").
     * @return The result, or null when the page is not a stats page: no body, or a body whose
     * first field is not a number.
     */
    static DataResult parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // The limit keeps the commas of the title, the last field.
        String[] fields = matcher.group(1).split(",", 7);
        try {
            Integer.parseInt(fields[0].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new DataResult(fields);
    }

    private static int number(String[] fields, int index) {
        try {
            return (index < fields.length) ? Integer.parseInt(fields[index].trim()) : 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
}
