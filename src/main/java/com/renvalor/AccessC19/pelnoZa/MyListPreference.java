/*
 * A list preference whose summary text is used as a format pattern, filled with the selected entry
 * and refreshed whenever the value changes.
 */
package com.renvalor.AccessC19.pelnoZa;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class MyListPreference extends ListPreference {

    public MyListPreference(Context context) {
        this(context, null);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For the summary "Mode: %s" and the entry "Fast", this returns "Mode: Fast". It returns null
     * when either one is missing.
     */
    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        CharSequence summary = super.getSummary();
        if (summary != null && entry != null) {
            return String.format(summary.toString(), entry);
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged makes the shown summary pick up the new entry at once.
        notifyChanged();
    }
}
