/*
 * Loads the upload history off the main thread and hands it to the UI. onPreExecute and
 * onPostExecute run on the main thread and doInBackground on a worker; the row list passes between
 * them, so the filter and adapter are touched only on the main thread. Each instance runs once, as
 * AsyncTask requires.
 */
package audiorec.com.audioreccommons.util;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

import audiorec.com.audioreccommons.data.db.Database;
import audiorec.com.audioreccommons.data.ui.Item;
import audiorec.com.audioreccommons.data.ui.ItemFilter;
import audiorec.com.gui.adapters.HistoryAdapter;

/**
 * Reads the upload history, newest first, into the filter (which keeps only its own cloud's rows:
 * the item type is the cloud id) and refreshes the adapter. The progress bar shows while loading.
 */
public class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<Item>> {

    private ItemFilter filter;
    private ProgressBar progressBar;
    private HistoryAdapter adapter;

    public LoadHistoryTask(ItemFilter filter, ProgressBar progressBar, HistoryAdapter adapter) {
        this.filter = filter;
        this.progressBar = progressBar;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Item> doInBackground(Void... params) {
        ArrayList<Item> items = new ArrayList<>();
        // Rows come in descending _id order; AUTOINCREMENT ids only grow, so the latest insert
        // comes first.
        Cursor cursor = Database.getInstance().queryOrdered("drive_uploaded_history", "_id", "DESC");
        while (cursor.moveToNext()) {
            Item item = new Item();
            // Each name must match a column created by DatabaseHelper, since getColumnIndex gives
            // -1 for an unknown name.
            item.name = cursor.getString(cursor.getColumnIndex("file_name"));
            item.label = cursor.getString(cursor.getColumnIndex("file_uploaded_date"));
            item.checked = cursor.getInt(cursor.getColumnIndex("file_uploaded_status")) == 1;
            item.type = cursor.getInt(cursor.getColumnIndex("cloud_id"));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<Item> items) {
        for (Item item : items) {
            filter.addItem(item);
        }
        // The adapter is notified only after every row is in the filter, so it redraws once.
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }
}
