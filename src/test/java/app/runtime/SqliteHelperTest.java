/*
 * Tests SqliteHelper, which wraps an Android SQLiteDatabase and returns integer status codes, 0
 * meaning success, or null from queries that fail. A helper works only once its database field is
 * set, as open() does with a file in a temporary folder. Error text is kept as a last error that
 * takeLastError returns once and then clears.
 */
package app.runtime;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder is new for each test, so every test starts from an empty database file.
     */
    private SqliteHelper open() {
        SqliteHelper h = new SqliteHelper();
        h.database = SQLiteDatabase.openOrCreateDatabase(new File(tmp.getRoot(), "t.db"), null);
        return h;
    }

    /**
     * Builds ContentValues from alternating keys and values: "a","1","b","x" gives a=1, b=x.
     */
    private static ContentValues values(String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put(kv[i], kv[i + 1]);
        }
        return v;
    }

    @Test
    public void createInsertUpdateQuery() {
        SqliteHelper h = open();
        assertEquals(0, h.createTable("t", new ArrayList<>(Arrays.asList("a", "b"))));
        assertEquals(0, h.insert("t", values("a", "1", "b", "x")));
        assertEquals(0, h.insert("t", values("a", "2", "b", "y")));
        assertEquals(0, h.update("t", "a = '2'", values("b", "z")));

        // Both rows pass the filter. Sorting by a in descending order puts the second row first,
        // and its _id is 2 and its b is the updated "z".
        Cursor c = h.query("t", "a <> '0'", "a DESC", new String[] {"_id", "a", "b"});
        assertTrue(SqliteHelper.isCursorOpen(c));
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        assertEquals("z", c.getString(2));
        c.close();
        assertFalse(SqliteHelper.isCursorOpen(c));

        assertEquals(0, h.execute("DELETE FROM t WHERE a = '1'"));
        c = h.rawQuery("SELECT b FROM t");
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(0, h.close());
        assertFalse(h.isReady());
    }

    @Test
    public void errorCodes() {
        SqliteHelper h = new SqliteHelper();
        // With no database set, an empty column list gives 5 from createTable, and execute, insert
        // and update give 4. Queries return null and no error text is stored.
        assertEquals(5, h.createTable("t", new ArrayList<>()));
        assertEquals(4, h.execute("SELECT 1"));
        assertEquals(4, h.insert("t", values("a", "1")));
        assertEquals(4, h.update("t", null, values("a", "1")));
        assertNull(h.query("t", null, null, null));
        assertNull(h.rawQuery("SELECT 1"));
        assertNull(h.takeLastError());

        h = open();
        assertEquals(0, h.execute("CREATE TABLE u (k TEXT UNIQUE)"));
        assertEquals(0, h.insert("u", values("k", "a")));
        assertEquals(0, h.insert("u", values("k", "b")));
        // A repeated value in the UNIQUE column gives 10 from insert, execute and update alike,
        // and stores error text.
        assertEquals(10, h.insert("u", values("k", "a")));
        assertNotNull(h.takeLastError());
        assertNull(h.takeLastError());
        assertEquals(10, h.execute("INSERT INTO u VALUES ('b')"));
        assertEquals(10, h.update("u", "k = 'b'", values("k", "a")));

        // Malformed SQL gives 6 from execute; a missing table gives 7 from insert and 8 from
        // update. Failing queries return null and leave error text naming the table.
        assertEquals(6, h.execute("NOT SQL"));
        assertEquals(7, h.insert("none", values("k", "a")));
        assertEquals(8, h.update("none", null, values("k", "a")));
        assertNull(h.query("none", null, null, null));
        assertNull(h.rawQuery("SELECT * FROM none"));
        assertTrue(h.takeLastError().contains("none"));
        h.close();
    }
}
