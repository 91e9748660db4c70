/*
 * Thin wrapper over one SQLiteDatabase that turns exceptions into int status codes and keeps the
 * message in lastError. Nothing here opens a database; isReady is true only once the public
 * database field holds one. Each operation returns 4, or null for queries, while it is unset.
 * Codes used: 0 success, 3 close failed, 5 no columns, 6 exec failed, 7 insert failed, 8 update
 * failed, 10 constraint violation.
 */
package app.runtime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.runtime.support.BasicOps;

import java.util.ArrayList;

public class SqliteHelper {
    public SQLiteDatabase database = null;
    public String lastError = null;
    public NumberItem numberItem = null;

    public SqliteHelper() {
    }

    public boolean isReady() {
        return this.database != null;
    }

    public int close() {
        if (this.database != null) {
            try {
                this.database.close();
            } catch (Exception e) {
                // The reference is kept on failure, so a later close can try again.
                this.lastError = e.getMessage();
                return 3;
            }
        }
        this.database = null;
        return 0;
    }

    public int execute(String sql) {
        if (!isReady()) {
            return 4;
        }
        try {
            this.database.execSQL(sql);
            return 0;
        } catch (SQLiteConstraintException e) {
            this.lastError = e.getMessage();
            return 10;
        } catch (Exception e) {
            this.lastError = e.getMessage();
            return 6;
        }
    }

    public int insert(String tableName, ContentValues initialValues) {
        if (!isReady()) {
            return 4;
        }
        try {
            // insertOrThrow throws on failure instead of returning -1, which is what lets failures
            // map to 10 or 7.
            this.database.insertOrThrow(tableName, null, initialValues);
            return 0;
        } catch (SQLiteConstraintException e) {
            this.lastError = e.getMessage();
            return 10;
        } catch (Exception e) {
            this.lastError = e.getMessage();
            return 7;
        }
    }

    public String takeLastError() {
        // Reading clears the message, so a second call returns null until a new error occurs.
        String e = this.lastError;
        this.lastError = null;
        return e;
    }

    public int update(String tableName, String whereClause, ContentValues initialValues) {
        if (!isReady()) {
            return 4;
        }
        try {
            // whereClause is used as given with no bound arguments, and a null clause updates
            // every row.
            this.database.update(tableName, initialValues, whereClause, null);
            return 0;
        } catch (SQLiteConstraintException e) {
            this.lastError = e.getMessage();
            return 10;
        } catch (Exception e) {
            this.lastError = e.getMessage();
            return 8;
        }
    }

    public Cursor query(String table, String whereClause, String orderBy, String[] columns) {
        if (!isReady()) {
            return null;
        }
        try {
            // A failed query returns null, the same as an unready database, but only the failure
            // sets lastError.
            return this.database.query(table, columns, whereClause, null, null, null, orderBy);
        } catch (Exception e) {
            this.lastError = e.getMessage();
            return null;
        }
    }

    public Cursor rawQuery(String sql) {
        if (!isReady()) {
            return null;
        }
        try {
            return this.database.rawQuery(sql, null);
        } catch (Exception e) {
            this.lastError = e.getMessage();
            return null;
        }
    }

    public int createTable(String tableName, ArrayList<String> columns) {
        // An empty list returns 5 before any SQL runs.
        if (columns.size() < 1) {
            return 5;
        }
        // Each column is added as TEXT after an auto-increment _id. For example, table t with
        // [name, age] gives "CREATE TABLE t ( _id INTEGER PRIMARY KEY AUTOINCREMENT , name TEXT ,
        // age TEXT )".
        String query = "CREATE TABLE " + tableName + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT";
        int columnCount = columns.size();
        for (int n = 0; n < columnCount; n++) {
            String columnName = columns.get(n);
            query = BasicOps.appendPair(new StringBuilder().append(query).append(" , "), columnName, " TEXT");
        }
        return execute(query + " )");
    }

    public static boolean isCursorOpen(Cursor cursor) {
        // Returns false for null as well as for a closed cursor.
        if (cursor == null) {
            return false;
        }
        return !cursor.isClosed();
    }
}
