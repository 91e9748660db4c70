package app.common;

/**
 * Key and value pairs, such as the columns and values of a table row.
 */
public class KeyValue {
    public static class Entry {
        public final String key;
        public final String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
