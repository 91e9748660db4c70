package app.runtime;

/**
 * One item of program code, saved as its code followed by its fields, tab-separated.
 * keepFile tells whether the item stays with the program file when the program is saved.
 */
public class CodeItem {
    public int code;
    public boolean keepFile;

    public CodeItem(int code, boolean keepFile) {
        this.code = code;
        this.keepFile = keepFile;
    }

    /** A bare item is just its code. */
    public StringBuilder save(StringBuilder b) {
        if (b.length() > 0) {
            b.append('\t');
        }
        ExpressionBuilder.appendCode(b, this.code);
        return b;
    }

    public void load(ExpressionBuilder e) {
        this.code = e.nextInt();
    }
}
