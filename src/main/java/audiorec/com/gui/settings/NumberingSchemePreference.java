/*
 * Text preference for the file-name numbering scheme that accepts a new value only if
 * AppUtils.isValidFileName approves it. A rejected value shows a toast and is not stored. The
 * summary always shows the stored text.
 */
package audiorec.com.gui.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class NumberingSchemePreference extends EditTextPreference implements Preference.OnPreferenceChangeListener {

    public NumberingSchemePreference(Context context) {
        super(context);
        initSummary();
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSummary();
    }

    public NumberingSchemePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSummary();
    }

    private void initSummary() {
        String summary = this.getText();

        if(summary != null && summary.toString() != null) {
            this.setSummary(summary);

        }
        setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning false makes the framework discard the entry, so the previous text stays saved.
        if (AppUtils.isValidFileName(newValue.toString())) {
            preference.setSummary(this.getText());
            return true;
        }else{
            Toast.makeText(getContext(), getContext().getString(R.string.wrong_filename), Toast.LENGTH_LONG).show();
            return false;
        }

    }

    @Override
    public CharSequence getSummary() {
        // Returns the current text, so the summary follows the stored value whatever setSummary
        // was given.
        return super.getText();
    }

}
