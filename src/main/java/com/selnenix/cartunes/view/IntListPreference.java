package com.selnenix.cartunes.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference that stores its value as an int, for the plugin settings read with getInt
 * (the crossfade times, the sleep timer minutes). Its entry values must be whole numbers.
 */
public class IntListPreference extends ListPreference
{
    public IntListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value)
    {
        return persistInt(Integer.parseInt(value));
    }

    /**
     * Only asked for when a value is stored (Preference.dispatchSetInitialValue).
     */
    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        return String.valueOf(getPersistedInt(0));
    }
}
