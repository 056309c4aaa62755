package com.lanravik.miniboard.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference that stores an int, as HomeActivity reads the timeouts with getInt. An
 * entry that is not a number leaves the stored value as it was.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!getSharedPreferences().contains(getKey()))
            return defaultReturnValue;
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
