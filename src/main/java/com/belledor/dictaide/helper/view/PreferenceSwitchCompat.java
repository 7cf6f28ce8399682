package com.belledor.dictaide.helper.view;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The switch preference that the settings XML inflates.
 */
public class PreferenceSwitchCompat extends SwitchPreference {

    public PreferenceSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
