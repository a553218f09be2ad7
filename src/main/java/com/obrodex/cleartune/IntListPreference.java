package com.obrodex.cleartune;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose values are stored as ints, so that they can be
 * read back with getInt.
 */
public class IntListPreference extends ListPreference 
{

	public IntListPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#persistString(java.lang.String)
	 */
	@Override
	protected boolean persistString(String value) 
	{
		return super.persistInt(Integer.parseInt(value));
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#getPersistedString(java.lang.String)
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int def = (defaultReturnValue != null)?Integer.parseInt(defaultReturnValue):0;
		return String.valueOf(super.getPersistedInt(def));
	}
}
