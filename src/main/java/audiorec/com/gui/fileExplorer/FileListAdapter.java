/*
 * Backs the explorer's ListView with a list of FileEntry items, which is replaced as a whole
 * through setEntries after each load. Each row shows the name and an icon. Folder rows flagged for
 * space info also show "free / total" space. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package audiorec.com.gui.fileExplorer;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro.R;

import java.util.ArrayList;

class FileListAdapter extends BaseAdapter {

    private ArrayList<FileEntry> entries;

    /**
     * A null list is rejected at once, since getCount and getItem dereference it without checks.
     */
    public FileListAdapter(ArrayList<FileEntry> entries) {
    	if(entries == null) {
    		throw new NullPointerException();
    	}
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, because entries have no stable ids.
        return position;
    }

    public void setEntries(ArrayList<FileEntry> entries) {
        this.entries = entries;
        // Redraws the list; the adapter keeps the given list instead of copying it.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        ViewHolder holder;
        
        // Inflates and caches the three views only for new rows; recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_explorer_row, parent, false);
            holder = new ViewHolder();
            
            holder.imageView = (ImageView) convertView.findViewById(R.id.folder_image_view);
            holder.nameView = (TextView) convertView.findViewById(R.id.folder_name_textview);
            holder.sizeView = (TextView) convertView.findViewById(R.id.folder_size_textview);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        FileEntry fileEntry = (FileEntry) getItem(position);
        
        if (fileEntry != null) {
            holder.nameView.setText(fileEntry.getFileName());
            // File rows are shown disabled, since only folders can be opened.
            holder.nameView.setEnabled(fileEntry instanceof FolderEntry);

            if (fileEntry instanceof FolderEntry) {
                if (((FolderEntry) fileEntry).isShowSpaceInfo()) {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    String sizeText = ((FolderEntry) fileEntry).getFreeSpaceText() + " / " + ((FolderEntry) fileEntry).getTotalSpaceText();
                    holder.sizeView.setText(sizeText);
                } else {
                    // Visibility is set on every bind because a recycled row may still show space
                    // text from another row.
                    holder.sizeView.setVisibility(View.GONE);
                }
            } else {                
                holder.sizeView.setVisibility(View.GONE);
            }
                       
            if (fileEntry instanceof FolderEntry) {
                Drawable folderIcon = AudioRecApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.ic_directory);
                holder.imageView.setImageDrawable(folderIcon);
                // The SD icon replaces the folder icon only for rows with space info, i.e.
                // children of "/storage", whose name matches the card test.
                if (((FolderEntry) fileEntry).isShowSpaceInfo() && ((FolderEntry) fileEntry).isExternalSdCard()) {
                    holder.imageView.setImageDrawable(AudioRecApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.ic_action_sd_storage));
                }

            } else {
                holder.imageView.setImageDrawable(AudioRecApplication.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.ic_file));
            }
        }
        
        
        return convertView;
    }
    
    private static class ViewHolder {
    	ImageView imageView;
    	TextView nameView;
    	TextView sizeView;
    }

}
