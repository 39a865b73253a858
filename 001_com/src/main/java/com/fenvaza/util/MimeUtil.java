/*
 * Maps file names to MIME types by extension and guesses whether text is HTML by counting angle
 * brackets. guessContentType answers only HTML or plain text, and isHtmlContent compares that
 * answer with the HTML constant. Null names and unknown extensions fall back to octet-stream.
 */
package com.fenvaza.util;

public class MimeUtil {

    public final static String CONTENT_TYPE_HTML_BASE = "text/html";

    /**
     * guessMimeType and guessContentType return this exact string, so isHtmlContent depends on the
     * charset suffix staying the same.
     */
    public final static String CONTENT_TYPE_HTML = CONTENT_TYPE_HTML_BASE + "; charset=ISO-8859-1";

    public final static String CONTENT_TYPE_PLAIN_TXT = "text/plain";

    public final static String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";

    /**
     * Only the extension is matched, case-insensitively, so ".jpeg" and ".htm" fall through to
     * octet-stream.
     */
    public static String guessMimeType(String filename) {
        if (filename != null) {
            filename = filename.toLowerCase();
            if (filename.endsWith(".wav")) {
                return "audio/x-wav";
            } else if (filename.endsWith(".mp3")) {
                return "audio/mpeg";
            } else if (filename.endsWith(".png")) {
                return "image/png";
            } else if (filename.endsWith(".gif")) {
                return "image/gif";
            } else if (filename.endsWith(".jpg")) {
                return "image/jpeg";
            } else if (filename.endsWith(".pdf")) {
                return "application/pdf";
            } else if (filename.endsWith(".html")) {
                return CONTENT_TYPE_HTML;
            }
        }
        return CONTENT_TYPE_OCTET_STREAM;
    }

    public static boolean isHtmlContentType(String contentType) {
        // A prefix match, so "TEXT/HTML; charset=UTF-8" counts as HTML.
        return contentType == null ? false : contentType.toLowerCase().startsWith(CONTENT_TYPE_HTML_BASE);
    }

    public static boolean isHtmlContent(String content) {
        return CONTENT_TYPE_HTML.equals(guessContentType(content));
    }

    public static String guessContentType(String content) {
        if (content != null) {
            content = content.trim();
            // split always returns at least one element, so [0] exists even for empty content.
            String firstLine = content.split("\n")[0];
            //XXX need to implement a real mime type resolver, at this moment, just a quick way to judge the HTML
            //The firstline is a quick tag
            if (firstLine.matches("^<[a-zA-Z]+>.*")) {
                return CONTENT_TYPE_HTML;
            }
            //Could be html start/end tag
            else if (content.startsWith("<") && content.endsWith(">") && containsEnough(content, "<", 3) && containsEnough(content, ">", 3)) {
                return CONTENT_TYPE_HTML;
            } else if (containsEnough(content, "<", 30) && containsEnough(content, ">", 30)) {
                return CONTENT_TYPE_HTML;
            }
        }
        return CONTENT_TYPE_PLAIN_TXT;
    }

    /**
     * Succeeds only after finding minCount + 1 occurrences. The first search starts at index 1, so
     * a match at index 0 never counts. Trace for minCount 3 on "<a><b><c><d>": it finds < at 3, 6
     * and 9, then finds none, and returns false.
     */
    private static boolean containsEnough(String content, String tag, int minCount) {
        int index = 0;
        int count = 0;
        do {
            index = content.indexOf(tag, index + 1);
            if (index < 0) {
                return false;
            }
        } while (++count <= minCount);
        return true;

    }

    /**
     * Prefix test of the trimmed, lower-cased strVal against contentType. A null strVal gives
     * false, while a null contentType throws NullPointerException.
     */
    public static boolean isContentType(String contentType, String strVal) {
        return strVal == null ? false : strVal.trim().toLowerCase().startsWith(contentType.toLowerCase());
    }

}
