package app.util;

/**
 * Token helpers over text split at one separator character. Tokens are counted from 0; empty
 * tokens count, so "/mnt/sdcard" split at '/' holds "", "mnt" and "sdcard".
 */
public class StringUtils {
    public static int countTokens(String s, char sep) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        return count;
    }

    /** The 1-based position of the last token, which is the number of tokens. */
    public static int lastIndexOf(String s, char sep) {
        return countTokens(s, sep);
    }

    /** Token number index (from 0), or "" when there is no such token. */
    public static String getToken(String s, int index, char sep) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = s.indexOf(sep, start);
            if (start < 0) {
                return "";
            }
            start++;
        }
        return sliceUntil(s, start, sep);
    }

    public static String segmentAt(String s, int index, char sep) {
        return getToken(s, index, sep);
    }

    /** The text from start up to the first sep after it, or to the end. */
    public static String sliceUntil(String s, int start, char sep) {
        int end = s.indexOf(sep, start);
        return s.substring(start, end < 0 ? s.length() : end);
    }

    public static String joinTokens(String a, String b, char sep) {
        return a + sep + b;
    }
}
