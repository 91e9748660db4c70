/*
 * Tests the code items that serialize to tab-separated text and back, and the context table that
 * holds them. A CodeItem writes its code, a StringItem writes its code followed by its encoded
 * text, and load reads both back through an ExpressionBuilder. Failures are reported through the
 * static Run.errorCode, which the @After method resets so that one test's error does not carry
 * into the next.
 */
package app.runtime;

import static org.junit.Assert.*;

import com.velritix.basiccore.Run;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeItemsTest {
    @After
    public void clearError() {
        Run.errorCode = 0;
    }

    @Test
    public void stringItemSavesAndLoads() {
        StringBuilder b = new StringBuilder();
        new CodeItem(1001, false).save(b);
        new StringItem(true, "a b\tc ").save(b);
        // Fields are separated by tabs, and 1002 is the StringItem code; in the text, spaces
        // become '+' and the tab becomes %09.
        assertEquals("1001\t1002\ta+b%09c+", b.toString());

        ExpressionBuilder e = new ExpressionBuilder(b.toString());
        assertEquals(1001, e.nextInt());
        StringItem item = new StringItem(false, (String) null);
        item.load(e);
        assertEquals("a b\tc ", item.getText());
        assertEquals(0, Run.errorCode);
    }

    @Test
    public void loadReportsWrongCodeAndBadText() {
        StringItem item = new StringItem(false, "keep");
        // 1008 is not the StringItem code, so load reports ERR_LOADCODEERROR_STR and the earlier
        // text stays.
        item.load(new ExpressionBuilder("1008\tx"));
        assertEquals(ErrorCode.ERR_LOADCODEERROR_STR, Run.errorCode);
        assertEquals("keep", item.getText());

        Run.errorCode = 0;
        // "%zz" fails to decode, which gives a separate error code and again leaves the text
        // untouched.
        item.load(new ExpressionBuilder("1002\t%zz"));
        assertEquals(ErrorCode.ERR_LOADCODEERROR_STR_DECODE, Run.errorCode);
        assertEquals("keep", item.getText());
    }

    @Test
    public void numberItemText() {
        NumberItem n = new NumberItem(-3);
        assertEquals("-3", n.toText());
        n.value = 5;
        n.digits = new ArgNode();
        n.digits.first = 'a';
        n.digits.second = 'b';
        n.digits.next = new ArgNode();
        n.digits.next.first = 'c';
        n.digits.next.second = 'd';
        // With digits set, toText appends a comma and then the two characters of each ArgNode in
        // list order: 5 with ab, cd gives "5,abcd".
        assertEquals("5,abcd", n.toText());
    }

    @Test
    public void execContextSetItemBounds() {
        ExecContext ctx = new ExecContext(null, 2);
        StringItem a = new StringItem(false, "a");
        // A context of size 2 stores nothing for 999 or 1002 but puts 1001 at index 1; after
        // clear, items is null and setItem stores nothing.
        ctx.setItem(999, a);
        ctx.setItem(1002, a);
        assertArrayEquals(new CodeItem[2], ctx.items);
        ctx.setItem(1001, a);
        assertSame(a, ctx.items[1]);
        ctx.clear();
        ctx.setItem(1000, a);
        assertNull(ctx.items);
    }
}
