package audiorec.com.gui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import audiorec.com.audioreccommons.data.ui.Item;
import audiorec.com.audioreccommons.data.ui.ItemFilter;

import com.audioRec.pro.R;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private ItemFilter historyList;


    public HistoryAdapter(Context context, ItemFilter historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @Override
    public int getCount() {
        return historyList.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_history_item, parent, false);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.historyName_TextView);
            holder.statusView = (TextView) convertView.findViewById(R.id.historyStatus_TextView);
            convertView.setTag(holder);
        }
        holder.nameView.setText(item.name);
        if (item.checked) {
            holder.statusView.setText(context.getString(R.string.upload_ok, item.label));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.statusView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Small);
            } else {
                holder.statusView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
            }
        } else {
            holder.statusView.setText(context.getString(R.string.upload_failed, item.label));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.statusView.setTextColor(context.getColor(R.color.accent));
            } else {
                holder.statusView.setTextColor(context.getResources().getColor(R.color.accent));
            }
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView nameView;
        public TextView statusView;
    }

}
