/*
 * SQLiteOpenHelper for audiorec.db at version 1. onCreate builds both tables only when the
 * database file does not exist yet, so a schema change reaches installed devices only through a
 * higher version number and onUpgrade.
 */
package audiorec.com.audioreccommons.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database with the two cloud tables. Column 1 of cloud_upload_pending is the file
 * name (UploadTask reads it by index).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "audiorec.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cloud_upload_pending ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_name TEXT)");
        // LoadHistoryTask reads this table by column name: file_uploaded_status 1 counts as
        // checked, and cloud_id becomes the item type.
        db.execSQL("CREATE TABLE drive_uploaded_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_name TEXT, "
                + "file_uploaded_date TEXT, "
                + "file_uploaded_status INTEGER, "
                + "file_deleted_locally INTEGER, "
                + "cloud_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
