package app.runtime;

/**
 * Reads back the tab-separated form that the code items save.
 */
public class ExpressionBuilder {
    private final String text;
    private int pos = 0;

    public ExpressionBuilder(String text) {
        this.text = text;
    }

    public static void appendCode(StringBuilder b, int code) {
        b.append(code);
    }

    /** The next field, or "" past the end. */
    public String nextToken() {
        if (this.pos > this.text.length()) {
            return "";
        }
        int end = this.text.indexOf('\t', this.pos);
        if (end < 0) {
            end = this.text.length();
        }
        String token = this.text.substring(this.pos, end);
        this.pos = end + 1;
        return token;
    }

    /** The next field as a whole number, or -1 when it is none. */
    public int nextInt() {
        try {
            return Integer.parseInt(nextToken());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
