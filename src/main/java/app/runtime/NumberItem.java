/*
 * Code item of type 1008 holding an int value and an optional linked list of character pairs.
 * toText renders the value, then a comma, then the two characters of each node in list order.
 */
package app.runtime;

import app.runtime.support.BasicOps;

public class NumberItem extends CodeItem {
    public ArgNode digits;
    public int value;

    public String toText() {
        String result = Integer.toString(this.value);
        if (this.digits != null) {
            String text = BasicOps.concat(result, ",");
            ArgNode arg = this.digits;
            while (arg != null) {
                // Each node adds first and then second as chars. For example, value 7 with one
                // node holding the codes of 'a' and 'b' gives "7,ab".
                String withFirst = BasicOps.startBuilder(text).append((char) arg.first).toString();
                text = BasicOps.startBuilder(withFirst).append((char) arg.second).toString();
                arg = arg.next;
            }
            return text;
        }
        return result;
    }

    public NumberItem() {
        super(1008, true);
        this.value = 0;
        this.digits = null;
    }

    public NumberItem(int value) {
        super(1008, true);
        this.value = value;
        this.digits = null;
    }
}
