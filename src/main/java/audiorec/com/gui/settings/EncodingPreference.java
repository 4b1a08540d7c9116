/*
 * List preference for the recording encoding whose dialog rows come from QualityAdapter, each with
 * a radio button and a colour marker per format. On devices below API level 10 (GINGERBREAD_MR1),
 * AAC is removed from the choices before the adapter is built. Tapping a row goes through the
 * row's own click listener, which runs the change listener, writes the value to SharedPreferences,
 * updates the preference and closes the dialog. The summary always shows the label of the current
 * value through getSummary.
 */
package audiorec.com.gui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EncodingPreference extends ListPreference implements Preference.OnPreferenceChangeListener {




    private QualityAdapter adapter;

    public EncodingPreference(Context context) {
        super(context);
        initAdapter();
    }

    public EncodingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    private void initAdapter() {
        AudioRecApplication ctx = AudioRecApplication.getInstance();
        Context appContext = ctx.getApplicationContext();
        // qualityValues and qualityKeys are read as parallel arrays: keys are the labels and
        // values are the stored codes. keys must have at least as many items as values.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            String[] values = appContext.getResources().getStringArray(R.array.qualityValues);
            String[] keys = appContext.getResources().getStringArray(R.array.qualityKeys);
            List<String> newValues = new ArrayList<String>();
            List<String> newKeys = new ArrayList<String>();
            for(int i = 0; i < values.length; i++) {
                String value = values[i];
                String key = keys[i];
                // A value and its label are dropped together so the two lists stay aligned index
                // by index.
                if(!"AAC".equalsIgnoreCase(value)){
                    newValues.add(value);
                    newKeys.add(key);
                }
            }
            this.setEntries(newKeys.toArray(new String[newKeys.size()]));
            this.setEntryValues(newValues.toArray(new String[newValues.size()]));
        }

        // Built after the entries are final, so on older devices the adapter lists only the
        // filtered labels.
        adapter = new QualityAdapter(this, getContext(), getEntries());
        CharSequence summary = this.getEntry();
        if(summary != null && summary.toString() != null) {
            this.setSummary(summary);
        }
        setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Rows carry their own click listeners, so a selection is handled in
        // QualityAdapter.onClick rather than through the dialog's item listener.
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the value be stored. The displayed text comes from getSummary below,
        // which reads the current entry.
        preference.setSummary(this.getEntry());
        return true;
    }

    private static class QualityAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

        final EncodingPreference preference;

        WeakReference<EncodingPreference> preferenceRef;

        public QualityAdapter(EncodingPreference preference, Context context, CharSequence[] objects) {
            super(context, R.layout.audio_source_list_item, R.id.audio_source_preference_id, objects);
            preferenceRef = new WeakReference<EncodingPreference>(preference);
            this.preference = preferenceRef.get();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Only newly inflated rows get the click listener, the selector background (API 16 and
            // up) and a non-clickable radio button so that taps reach the row. Recycled rows keep
            // these settings.
            if (convertView == null)
            {
                view = super.getView(position, convertView, parent);
                view.setOnClickListener(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(preference.getContext().getResources().getDrawable(R.drawable.list_item_selector));
                }
                RadioButton radioButton = ((RadioButton) view.findViewById(R.id.audio_source_pref_checkbox));
                radioButton.setClickable(false);
            }else{
                view = super.getView(position, convertView, parent);
            }
            // The id is reset on every call because a recycled row may now show another position,
            // and onClick reads it back as the index.
            view.setId(position);
            // Colours the marker for the three known codes. The match here is exact and
            // case-sensitive, unlike the selection check below.
            if ("PCM".equals(preference.getEntryValues()[position])) {
                view.findViewById(R.id.color_indicator_view).setBackgroundColor(preference.getContext().getResources().getColor(R.color.wav_item_color));
            }else if ("AMR".equals(preference.getEntryValues()[position])) {
                view.findViewById(R.id.color_indicator_view).setBackgroundColor(preference.getContext().getResources().getColor(R.color.amr_item_color));
            }else if ("AAC".equals(preference.getEntryValues()[position])) {
                view.findViewById(R.id.color_indicator_view).setBackgroundColor(preference.getContext().getResources().getColor(R.color.aac_item_color));
            }

            // A case-insensitive comparison with the stored value decides which radio button is
            // checked.
            boolean selected = preference.getValue().equalsIgnoreCase(preference.getEntryValues()[position].toString());
            RadioButton radioButton = ((RadioButton) view.findViewById(R.id.audio_source_pref_checkbox));
            radioButton.setChecked(selected);
            return view;
        }

        @Override
        public void onClick(View v) {
            int clickedPosition = v.getId();
            String newValue = preference.getEntryValues()[clickedPosition].toString();
            saveSelection(newValue);
        }

        private void saveSelection(String newValue) {
            // If the change listener rejects the value nothing is stored, but the dialog is closed
            // either way.
            if (preference.callChangeListener(newValue)) {
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                editor.putString(preference.getKey(), newValue);
                // commit() writes synchronously, and setValue then updates the preference's own
                // value.
                editor.commit();
                preference.setValue(newValue);
            }
            preference.getDialog().dismiss();
        }
    }

    @Override
    public CharSequence getSummary() {
        // Ignores any summary set with setSummary and returns the label of the current value, or
        // null when the value matches no entry.
        return super.getEntry();
    }

}
