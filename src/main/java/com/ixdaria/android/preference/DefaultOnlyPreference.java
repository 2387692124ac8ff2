package com.ixdaria.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

// This preference should not store the user's preference. It should only store the default value set in the preference file.
public class DefaultOnlyPreference extends DisclosurePreference {
    public DefaultOnlyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultOnlyPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read from the preference XML as a string.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Writes the default only when nothing has been persisted yet, so an existing stored value
        // is never replaced here.
        if (getPersistedString(null) == null && defaultValue != null) {
            persistString((String)defaultValue);
        }
    }
}
