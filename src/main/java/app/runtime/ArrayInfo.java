package app.runtime;

/**
 * An array that a statement names as name[].
 */
public class ArrayInfo {
    public final Condition array;

    public ArrayInfo(Condition array) {
        this.array = array;
    }
}
