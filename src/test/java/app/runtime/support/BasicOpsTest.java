/*
 * Tests BasicOps, which reads argument tokens from the current statement of a running Run
 * activity. start launches Run through Robolectric with a short program in the "icode" bundle that
 * sets n to 7 and z to 0 and puts "q" in b$[1], so later expressions can use these variables.
 * Errors arrive through the static Run.errorCode, which is checked after each step and reset
 * afterwards.
 */
package app.runtime.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.runtime.ErrorCode;
import app.runtime.Handle;

import com.velritix.basiccore.Run;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicOpsTest {
    private Run run;

    @Before
    public void start() {
        Bundle b = new Bundle();
        b.putStringArray("icode", new String[] {"n = 7", "z = 0", "DIM b$[2]", "b$[1] = \"q\""});
        b.putBoolean("use_internal_storage", true);
        b.putString("base_dir_name", "BarM");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Run.class);
        i.putExtra("com.velritix.basic.EXECUTABLE", b);
        run = Robolectric.buildActivity(Run.class, i).setup().get();
        // Idling the main looper lets the work the program posted finish before errorCode is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Run.errorCode);
    }

    @After
    public void clearError() {
        shadowOf(Looper.getMainLooper()).idle();
        Run.errorCode = 0;
    }

    /** Makes text Run's current statement, read from its start. */
    private Run on(String text) throws Exception {
        // The private statement and pos fields are set by reflection, so each call parses the
        // given text from its first character.
        Field statement = Run.class.getDeclaredField("statement");
        Field pos = Run.class.getDeclaredField("pos");
        statement.setAccessible(true);
        pos.setAccessible(true);
        statement.set(run, text);
        pos.setInt(run, 0);
        return run;
    }

    @Test
    public void popsTakeTheirTokensInOrder() throws Exception {
        // Each pop first expects the given separator, then evaluates an expression: "3/2" gives 1,
        // "6 & 3" gives 2, and "n - 4.5" with n = 7 gives 2.5. The offset variants adjust the
        // result: 3 with offset 1 gives 4, 5 minus 1 gives 4, and 3 plus 2 gives 5.
        assertEquals(1, BasicOps.popInt(on("( 3/2"), '('));
        assertEquals(2, BasicOps.popOtherInt(on(", 6 & 3"), ','));
        assertEquals(1.5, BasicOps.popDouble(on("(1.5)"), '(', ')'), 0);
        assertEquals(2.5, BasicOps.popDoubleAt(on("(, n - 4.5)"), '(', ',', ')'), 0);
        assertEquals(4, BasicOps.popIntOffset(on("(3"), '(', 1));
        assertEquals(4, BasicOps.popIntMinus(on("(5"), '(', 1));
        assertEquals(5, BasicOps.popIntAdd(on("(,3"), '(', ',', 2));
        assertEquals("hi", BasicOps.popString(on(", \"hi\""), ',', '"'));
        // Of two adjacent quoted strings, only the first, "a", is returned.
        assertEquals("a", BasicOps.popStringAt(on("\"a\" \"b\""), '"', '"'));
        assertEquals("a", BasicOps.popStringIndexed(on(",\"a\"\"b\""), ',', '"', '"'));
        // fetchObject returns the array b$ itself, fetchArray resolves n to 7.0, and fetchArrayAt
        // reads the element b$[1].
        assertEquals("b$", BasicOps.fetchObject(on("(, b$[])"), '(', ',', ')').array.name);
        assertEquals(7.0, BasicOps.fetchArray(on("(, n)"), '(', ',', Handle.NUMBER, ')').value);
        assertEquals("q", BasicOps.fetchArrayAt(on("(b$[1])"), '(', Handle.TEXT, ')').value);
        BasicOps.skipArgs(on("(,)"), '(', ',', ')');
        assertEquals(0, Run.errorCode);

        // A separator other than the expected one sets ERR_SYNTAX. Asking for a NUMBER from a text
        // array gives null and ERR_TYPE. 30000000000 is beyond int range, so the result is 0 with
        // ERR_INTRANGE.
        BasicOps.popInt(on("(1"), ',');
        assertEquals(ErrorCode.ERR_SYNTAX, Run.errorCode);
        Run.errorCode = 0;
        assertNull(BasicOps.fetchArray(on("(, b$[0])"), '(', ',', Handle.NUMBER, ')'));
        assertEquals(ErrorCode.ERR_TYPE, Run.errorCode);
        Run.errorCode = 0;
        assertEquals(0, BasicOps.popInt(on(",30000000000"), ','));
        assertEquals(ErrorCode.ERR_INTRANGE, Run.errorCode);
    }

    @Test
    public void helpers() {
        assertEquals("abc", BasicOps.appendPair(new StringBuilder("a"), "b", "c"));
        assertEquals(19, BasicOps.mapRange(5, 2, 3, 10), 0);
        assertTrue(BasicOps.isTrueAt(1, -1));
        assertFalse(BasicOps.isTrueAt(0, 1));
        assertEquals(0, Run.errorCode);
        // A first argument of 0 or 1 sets no error, but 2 is refused with ERR_TYPE.
        assertFalse(BasicOps.isTrueAt(2, 0));
        assertEquals(ErrorCode.ERR_TYPE, Run.errorCode);
    }
}
