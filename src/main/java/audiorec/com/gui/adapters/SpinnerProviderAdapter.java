package audiorec.com.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import audiorec.com.audioreccommons.data.ui.FragmentTab;
import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class SpinnerProviderAdapter extends ArrayAdapter<FragmentTab> {

    public SpinnerProviderAdapter(Context context, FragmentTab[] providers) {
        super(context, R.layout.spinner_drop_down, providers);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.spinner_drop_down, parent, false);
        if(view instanceof TextView){
            ((TextView)view).setText(getItem(position).toString());
            ((TextView)view).setTextColor(AppUtils.getColorCompat(android.R.color.black));
        }
        return view;
    }
}
