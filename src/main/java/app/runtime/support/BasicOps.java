/*
 * Static helpers for the Run interpreter. Most call expect with each code they are given, evaluate
 * one expression among those calls, and return it as a double, int, string or handle. The order of
 * the expect calls around the evaluation differs per helper. The rest are small arithmetic, string
 * and list helpers, plus one that removes a sprite from the shared GameEngine instance.
 */
package app.runtime.support;

import app.common.KeyValue;
import app.game.sprite.GameEngine;
import app.game.sprite.GameSprite;
import app.runtime.ArrayInfo;
import app.runtime.Handle;

import com.velritix.basiccore.Run;

import java.util.List;

public class BasicOps {
    public static double mapRange(double value, double start, double inScale, double outBase) {
        // Linear map: value 5, start 2, scale 10 and base 1 give (5 - 2) * 10 + 1 = 31.
        return (value - start) * inScale + outBase;
    }

    public static double multiplyAdd(double start, double origin, double multiplier, double end, double textSize, double offset, double yPadding) {
        // Only multiplier, end and yPadding are used, so 2, 3 and 4 give 10.
        return (multiplier * end) + yPadding;
    }

    public static int popInt(Run r, int a) {
        r.expect(a);
        double v = r.evaluateRelation();
        // The double result goes through toIntChecked rather than a plain cast.
        return Run.toIntChecked(v);
    }

    public static GameEngine removeSprite(GameSprite sprite) {
        // Returns the shared instance after removing the sprite, so calls can chain.
        GameEngine.getInstance().removeSprite(sprite);
        return GameEngine.getInstance();
    }

    public static ArrayInfo fetchObject(Run r, int anInt, int aString, int aLong) {
        // Two expect calls come before the array expression and one comes after it.
        r.expect(anInt);
        r.expect(aString);
        ArrayInfo ai = r.evaluateArrayExpression();
        r.expect(aLong);
        return ai;
    }

    public static Handle fetchArray(Run r, int anInt, int aString, int type, int get) {
        r.expect(anInt);
        r.expect(aString);
        Handle data = r.evaluateObject(type);
        r.expect(get);
        return data;
    }

    public static String popString(Run r, int a, int b) {
        r.expect(a);
        r.expect(b);
        // The string is read after both expect calls, with none following it.
        return r.getOutputText();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder startBuilder(String in) {
        return new StringBuilder().append(in);
    }

    public static void addEntry(String k, String v, List<KeyValue.Entry> values) {
        values.add(new KeyValue.Entry(k, v));
    }

    public static String appendPair(StringBuilder out, String key, String value) {
        // Returns the whole builder as text: builder "x , " with key "a" and value " TEXT" gives
        // "x , a TEXT".
        out.append(key);
        out.append(value);
        return out.toString();
    }

    public static boolean isTrueAt(int x, int y) {
        // x and y are summed into one index, so 2 and 3 test valueAt(5).
        int z = x + y;
        return Run.isTrue(Run.valueAt(z));
    }

    public static int popOtherInt(Run r, int firstParam) {
        r.expect(firstParam);
        // Same steps as popInt, but evaluated with evalBitwiseExpression.
        double value = r.evalBitwiseExpression();
        return Run.toIntChecked(value);
    }

    public static double addValues(double x0, double y0, double nn, double TTT) {
        // Only the last two arguments are summed: nn 2 and TTT 3 give 5.
        return nn + TTT;
    }

    public static Handle fetchArrayAt(Run r, int anInt, int type, int aLong) {
        r.expect(anInt);
        Handle data = r.evaluateObject(type);
        r.expect(aLong);
        return data;
    }

    public static String popStringAt(Run r, int anInt, int aLong) {
        r.expect(anInt);
        // The string is read between the two expect calls, unlike in popString.
        String str = r.getOutputText();
        r.expect(aLong);
        return str;
    }

    public static double popDouble(Run r, int anInt, int aLong) {
        // The raw double is returned with no int conversion.
        r.expect(anInt);
        double v = r.evaluateRelation();
        r.expect(aLong);
        return v;
    }

    public static String popStringIndexed(Run r, int anInt, int aString, int aLong) {
        r.expect(anInt);
        r.expect(aString);
        // Like popStringAt, with one more expect call before the string is read.
        String str = r.getOutputText();
        r.expect(aLong);
        return str;
    }

    /**
     * The offset is added after the int conversion. A value of 3 with offset 1 gives 4.
     */
    public static int popIntOffset(Run r, int anInt, int offset) {
        r.expect(anInt);
        double v = r.evaluateRelation();
        return Run.toIntChecked(v) + offset;
    }

    public static void skipArgs(Run r, int a, int b, int aString) {
        // Evaluates nothing; only the three expect calls run, in order.
        r.expect(a);
        r.expect(b);
        r.expect(aString);
    }

    public static double popDoubleAt(Run r, int anInt, int aString, int aLong) {
        r.expect(anInt);
        r.expect(aString);
        // Like popDouble, with one more expect call before the evaluation.
        double v = r.evaluateRelation();
        r.expect(aLong);
        return v;
    }

    /**
     * A value of 5 with offset 1 gives 4. The subtraction happens after the int conversion.
     */
    public static int popIntMinus(Run r, int anInt, int offset) {
        r.expect(anInt);
        double v = r.evaluateRelation();
        return Run.toIntChecked(v) - offset;
    }

    /**
     * Two leading tokens, then the value plus offset. A value of 3 with offset 2 gives 5.
     */
    public static int popIntAdd(Run r, int anInt, int aString, int offset) {
        r.expect(anInt);
        r.expect(aString);
        double v = r.evaluateRelation();
        return Run.toIntChecked(v) + offset;
    }
}
