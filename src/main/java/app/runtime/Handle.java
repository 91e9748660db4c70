package app.runtime;

import java.util.HashMap;

/**
 * A value of a given type: NUMBER holds a Double, TEXT a String, MAP a HashMap.
 */
public class Handle {
    public static final int NUMBER = 1;
    public static final int TEXT = 2;
    public static final int MAP = 9;

    public int type;
    public Object value;

    public Handle(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** A map is copied, so that the copy's entries change apart; other values are immutable. */
    public Handle copy() {
        if (this.type == MAP && this.value != null) {
            return new Handle(this.type, new HashMap<>((HashMap<?, ?>) this.value));
        }
        return new Handle(this.type, this.value);
    }
}
