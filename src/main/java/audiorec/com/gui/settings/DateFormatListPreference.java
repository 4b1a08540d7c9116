/*
 * List preference whose summary shows the label of the chosen date format. Every constructor
 * registers this object as its own change listener, which updates the summary when a new value is
 * picked. getSummary falls back to the current entry's label when no summary has been set.
 */
package audiorec.com.gui.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class DateFormatListPreference extends ListPreference implements Preference.OnPreferenceChangeListener{

    public DateFormatListPreference(Context context) {
        super(context);
        initListener();
    }

    public DateFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public DateFormatListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListener();
    }

    public DateFormatListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initListener();
    }

    private void initListener() {
        this.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Finds the label for the new value by its position among the entry values; returning true
        // lets the new value be saved.
        preference.setSummary(getEntries()[findIndexOfValue((String) newValue)]);
        return true;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        // Before any change the summary is empty, so the label of the stored value is shown
        // instead.
        return (TextUtils.isEmpty(summary))?getEntry():summary;
    }
}
