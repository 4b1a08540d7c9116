/*
 * Singleton wrapper over one SQLite helper for row counts, ordered full-table queries, inserts and
 * deletes, with most SQL built by joining table and column names into text. Each call asks the
 * helper for a readable or writable database when it runs, and cursors from the query methods are
 * returned open to the caller.
 */
package audiorec.com.audioreccommons.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import audiorec.com.audioreccommons.settings.AppContext;
import audiorec.com.audioreccommons.util.DatabaseHelper;

public class Database {
    /**
     * Built when the class first loads, so AppContext.appContext must already be set by then.
     */
    private static final Database instance = new Database();
    private DatabaseHelper helper;

    public static Database getInstance() {
        return Database.instance;
    }

    private Database() {
        helper = new DatabaseHelper(AppContext.appContext);
    }

    /**
     * Fetches every value of the column, reads the cursor's row count, then closes the cursor.
     */
    public int countRows(String tableName, String columnName) {
        String query = "Select " + columnName + " FROM " + tableName;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int number = cursor.getCount();
        cursor.close();
        return number;
    }

    /**
     * SQLite reads LIMIT a , b as offset a, count b: offset 10, count 5 picks the 11th to 15th
     * rows in the subquery's unspecified order, and each row whose column value is in that set is
     * deleted. Returns 0 whatever was removed.
     */
    public int deleteLimited(String tableName, String columnName, int offset, int count) {
        String query = "DELETE " +
                "FROM " + tableName + " WHERE " + tableName + "." + columnName + " IN (" +
                "SELECT " + tableName + "." + columnName + " FROM " + tableName + " LIMIT " + offset + " , " + count + ")";
        helper.getWritableDatabase().execSQL(query);
        return 0;
    }

    /**
     * whereClause must hold one "?" per value, such as "name = ?".
     */
    public int deleteRows(String tableName, String whereClause, String[] values) {
        return helper.getWritableDatabase().delete(tableName, whereClause, values);
    }

    /**
     * @param tableName - name of the database table
     * @param column    - column on which the items are sorted
     */
    public Cursor queryAscending(String tableName, String column) {
        return queryOrdered(tableName, column, "ASC");
    }

    /**
     * order is placed verbatim after the column, such as ASC or DESC, and the cursor is not closed
     * here.
     */
    public Cursor queryOrdered(String tableName, String column, String order) {
        String query = "Select * FROM " + tableName + " ORDER BY " + column + " " + order;
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public long insertRow(String tableName, ContentValues values) {
        return helper.getWritableDatabase().insert(tableName, null, values);
    }
}
