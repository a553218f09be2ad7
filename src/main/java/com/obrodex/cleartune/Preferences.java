/*
 * Settings screen that loads its preference hierarchy from XML and keeps most entries' summary
 * lines in step with the values stored in the default shared preferences. Temperament and notation
 * entries open selection activities for a result. Summaries are refreshed on resume, when a
 * selection activity returns, and through the change listener registered in onCreate. Each update
 * method reads one stored value and turns it into text, either by indexing a string-array resource
 * or by asking a manager for a name. Developer preferences are removed unless the debug flag is
 * set.
 */
package com.obrodex.cleartune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys into the default shared preferences. The string values are what is stored, so changing
     * a value leaves previously saved settings unread.
     */
    public static final String KEY_TEMPERAMENT_IS_CUSTOM = "temperament_is_custom";
    public static final String KEY_TEMPERAMENT_ID = "temperament_id";
    public static final String KEY_TEMPERAMENT_ROOT = "temperament_root";
    public static final String KEY_NOTATION_IS_CUSTOM = "notation_is_custom";
    public static final String KEY_NOTATION_ID = "notation_id";
    public static final String KEY_LAST_SELECTED_NOTE = "last_selected_note";
    public static final String KEY_WAVEFORM = "waveform";
    public static final String KEY_TRANSPOSITION = "transposition";
    public static final String KEY_CALIBRATION_FREQUENCY = "calibration_frequency";  
    public static final String KEY_NEEDLE_DAMPING = "needle_damping";  
    public static final String KEY_FREQUENCY_DISPLAY = "hud_enabled";
    public static final String KEY_SAMPLING_RATE_48K = "sampling_rate_override";
    public static final String DEFAULT_MODE_PITCHPIPE = "pitchpipe";
    public static final String DEFAULT_MODE_TUNER = "tuner";
    public static final String KEY_DEFAULT_MODE = "default_mode";
    public static final String KEY_DEBUG_ENABLED = "debugEnabled";
    
    private Preference mTemperamentPref;
    private Preference mTemperamentRootPref;
    private Preference mNotationPref;
    private Preference mTranspositionPref;
    private Preference mWaveformPref;
    private Preference mCalibrationPref;
    private Preference mNeedleDampingPref;
    private Preference mFrequencyDisplayPref;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int TEMPERAMENT_ACTIVITY = 0;
    private static final int NOTATION_ACTIVITY = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The XML must declare a preference with this key, or the listener call below fails on a
		// null reference.
		this.mTemperamentPref = this.findPreference("temperamentPref");
		this.mTemperamentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(Preferences.this, TemperamentSelectionActivity.class);
				// Returning true marks the click as handled. The summary is re-read when the
				// activity returns.
				Preferences.this.startActivityForResult(i, TEMPERAMENT_ACTIVITY);
				return true;
			}
		});
		this.mTemperamentRootPref = this.findPreference("temperament_root");
		this.mNotationPref = this.findPreference("notationPref");
		this.mNotationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(Preferences.this, NotationSelectionActivity.class);
				Preferences.this.startActivityForResult(i, NOTATION_ACTIVITY);
				return true;
			}
		});
		this.mWaveformPref = this.findPreference("waveform");
		this.mTranspositionPref = this.findPreference("transposition");
		this.mNeedleDampingPref = this.findPreference("needle_damping");
		this.mFrequencyDisplayPref = this.findPreference("hud_enabled");
		this.mCalibrationPref = this.findPreference("calibration_frequency");
		// Lets onSharedPreferenceChanged refresh summaries as soon as a value changes on this
		// screen.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// hide/show developer prefs
		if(!PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean(KEY_DEBUG_ENABLED, false)) {
			// Removes the group whose key is the debug_preferences string. Because the flag
			// defaults to false, the group is hidden until the flag is stored as true.
			getPreferenceScreen().removePreference(findPreference(this.getResources().getString(R.string.debug_preferences)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads every displayed value, since it may have changed while this screen was paused.
		// The frequency display entry has no summary update.
		this.updateTemperamentDisplay();
		this.updateWaveformDisplay();
		this.updateNotationDisplay();
		this.updateTranspositionDisplay();
		this.updateNeedleDampingDisplay();
		this.updateCalibrationFrequencyDisplay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code other than TEMPERAMENT_ACTIVITY is treated as the notation screen. The
		// result code and data are ignored because the new choice is read back from preferences.
		if(requestCode == TEMPERAMENT_ACTIVITY) {
			this.updateTemperamentDisplay();
		} else {
			this.updateNotationDisplay();
		}
	}
	
	private void updateCalibrationFrequencyDisplay() {
		// Defaults to 440 when unset and shows one decimal, so 440 appears as "440.0Hz".
		float val = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getFloat(KEY_CALIBRATION_FREQUENCY, 440);
		this.mCalibrationPref.setSummary(String.format("%.1fHz",val));
	}

	private void updateWaveformDisplay() {
		// The stored int is used directly as an array index, so it must lie within waveformNames.
		// An unset value shows entry 0.
		int id = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getInt(KEY_WAVEFORM, 0);
		String name = this.getResources().getStringArray(R.array.waveformNames)[id];
		this.mWaveformPref.setSummary(name);
	}

	private void updateNeedleDampingDisplay() {
		// An unset value shows the third entry of needleDampingNames.
		int id = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getInt(KEY_NEEDLE_DAMPING, 2);
		String name = this.getResources().getStringArray(R.array.needleDampingNames)[id];
		this.mNeedleDampingPref.setSummary(name);
	}

	private void updateTranspositionDisplay() {
		int id = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_TRANSPOSITION, 0);
		// The stored transposition is an index into the same note-name array used for the
		// temperament root.
		String name = this.getResources().getStringArray(R.array.standardNoteNames)[id];
		this.mTranspositionPref.setSummary(name);
	}

	private void updateNotationDisplay() {
		boolean isCustom = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean(KEY_NOTATION_IS_CUSTOM, false);
		int id = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getInt(KEY_NOTATION_ID, 0);
		this.mNotationPref.setSummary(Cleartune.getNotationManager(this).getNotation(id,isCustom).getName());
	}

	private void updateTemperamentDisplay() {
		boolean isCustom = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean(KEY_TEMPERAMENT_IS_CUSTOM, false);
		int id = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getInt(KEY_TEMPERAMENT_ID, 0);
		int temperamentRoot = PreferenceManager.getDefaultSharedPreferences(this).getInt(KEY_TEMPERAMENT_ROOT, 0);
		String temperamentNote = this.getResources().getStringArray(R.array.standardNoteNames)[temperamentRoot];
		// For an out-of-range id, getTemperament falls back to built-in temperament 0.
		this.mTemperamentPref.setSummary(Cleartune.getTemperamentManager(this).getTemperament(id, isCustom).getName());
		// The root only applies to temperaments other than built-in 0. For example, id 0 with
		// isCustom false disables it and shows "N/A", while id 0 with isCustom true enables it.
		// The root name is looked up before this check, so the stored root must be a valid index
		// even when it is not shown.
		this.mTemperamentRootPref.setEnabled(id!=0 || isCustom);
		if (id==0 && !isCustom) {
			this.mTemperamentRootPref.setSummary("N/A");
		} else {
			this.mTemperamentRootPref.setSummary(temperamentNote);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys with no matching branch, such as the frequency display, change nothing on screen.
		if(key.equals(KEY_WAVEFORM)) {
			this.updateWaveformDisplay();
		} else if (key.equals(KEY_CALIBRATION_FREQUENCY)) {
			this.updateCalibrationFrequencyDisplay();
		} else if (key.equals(KEY_TRANSPOSITION)) {
			this.updateTranspositionDisplay();
		} else if (key.equals(KEY_TEMPERAMENT_ID) ||
				key.equals(KEY_TEMPERAMENT_IS_CUSTOM) ||
				key.equals(KEY_TEMPERAMENT_ROOT)) {
			this.updateTemperamentDisplay();
		} else if (key.equals(KEY_NOTATION_ID) || key.equals(KEY_NOTATION_IS_CUSTOM)) {
			this.updateNotationDisplay();
		} else if (key.equals(KEY_NEEDLE_DAMPING)) {
			this.updateNeedleDampingDisplay();
		}
	}
}
