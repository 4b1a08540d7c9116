// Stands for Google Play services' Drive folder picker: a plain list of the folders in the Drive
// account folder (see DriveApi). A tap finishes with the folder's DriveId under
// "response_drive_id"; Back cancels.
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class OpenFileActivity extends ListActivity {
    private String[] folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folders = DriveApi.accountDir(this).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });
        Arrays.sort(folders);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folders));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only folders at the top of the account folder are listed and picked, where the real
        // picker can browse into folders.
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(folders[position])));
        finish();
    }
}
