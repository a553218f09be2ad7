/*
 * Stores the tuner calibration frequency from a text field as a float preference, rounded to one
 * decimal and clamped to 1–1000. Input starting with "-" is not stored: it sets the "debugEnabled"
 * flag and shows a dialog instead. Reads convert the stored float back to text, and setText runs
 * input through the same formatting, so the field and the stored value agree.
 */
package com.obrodex.cleartune;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class CalibrationPreference extends EditTextPreference 
{
	
	public CalibrationPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalibrationPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public CalibrationPreference(Context context) 
	{
		super(context);
	}

	/* (non-Javadoc)
	 * @see android.preference.EditTextPreference#persistString(java.lang.String)
	 */
	@Override
	protected boolean persistString(String value) 
	{
		// Returning false tells the base preference that nothing was stored, which is the result
		// for the "-" path.
		boolean retval = true;
		// Any value starting with "-" is handled here before formatValue, so it never reaches the
		// clamp below.
		if (value.startsWith("-"))
		{
			// The flag is written straight to the shared preferences, outside this preference's
			// own key.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean("debugEnabled", true);
			editor.commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("Debug options enabled. Please exit the preference screen and return to access debug options.")
			       .setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
			retval = false;
		}
		else
			retval = super.persistFloat(formatValue(value));
		return retval;
	}

	private float formatValue(String value)
	{
		float val = 440;
		// "*123" gives -1 only while debugEnabled is false; once it is set, "*123" fails to parse
		// and falls through to 440.
		if (value.equals("*123") && !getSharedPreferences().getBoolean("debugEnabled", false))
		{
			val = -1;
		}
		else
		{
			try {
				val = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				//Defaulting to 440
			}
			// Results below 1 become 1 and above 1000 become 1000. Otherwise the value is rounded
			// to one decimal, e.g. 440.26 → 4402.6 → 4403 → 440.3.
			if (val < 1)
				val = 1;
			else if (val > 1000)
				val = 1000;
			else
				val = Math.round(val * 10) / 10f;
		}
		return val;
	}
	
	/* (non-Javadoc)
	 * @see android.preference.EditTextPreference#getPersistedString(java.lang.String)
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The value is stored as a float, so the default string is parsed to a float; a null
		// default reads as 0.
		float def = (defaultReturnValue != null)?Float.parseFloat(defaultReturnValue):0;
		return String.valueOf(super.getPersistedFloat(def));
	}

	/* (non-Javadoc)
	 * @see android.preference.EditTextPreference#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) 
	{
		super.setText(String.valueOf(formatValue(text)));
	}



}
