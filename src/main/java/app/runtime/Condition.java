package app.runtime;

/**
 * A program variable: numbers for a numeric one, texts for one whose name ends in '$'. A plain
 * variable is an array of one element.
 */
public class Condition {
    public final String name;
    public double[] numbers;
    public String[] texts;

    public Condition(String name, int size) {
        this.name = name;
        if (name.endsWith("$")) {
            this.texts = new String[size];
            java.util.Arrays.fill(this.texts, "");
        } else {
            this.numbers = new double[size];
        }
    }

    public boolean isNumeric() {
        return this.numbers != null;
    }

    public int size() {
        return isNumeric() ? this.numbers.length : this.texts.length;
    }

    /** The element's text; a number is written as the program prints it. */
    public String elementAt(int i) {
        return isNumeric() ? format(this.numbers[i]) : this.texts[i];
    }

    public static String format(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }
}
