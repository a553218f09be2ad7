/*
 * Lists temperaments on a preference screen and saves the one the user picks. On each resume the
 * screen is rebuilt from the XML resource. The built-in entries, found by keys "0", "1" and so on,
 * take their names from the temperament manager, and a "Custom" category is appended with one
 * entry per custom temperament, keyed by its index. A click stores the entry's index and whether
 * it is custom in the default shared preferences, then closes the activity.
 */
package com.obrodex.cleartune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.obrodex.cleartune.TemperamentManager.Temperament;

public class TemperamentSelectionActivity extends PreferenceActivity {

	private PreferenceCategory customCategory;
	
	private static final int MENU_ADD = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, "Add").setIcon(android.R.drawable.ic_menu_add);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ADD:
			// The "create" action goes to the editor activity; coming back here runs onResume,
			// which rebuilds the list so the new entry appears.
			Intent i = new Intent(getBaseContext(), EditTemperamentActivity.class);
			i.setAction("create");
			startActivity(i);
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Sets the titles of the built-in temperaments from the temperament manager.
	 */
	private void addDefaultTemperamentNames() {
		TemperamentManager mgr = Cleartune.getTemperamentManager(this);
		int count = mgr.getTemperamentCount(false);
		for (int i = 0; i < count; i++) {
			Preference pref = findPreference(String.valueOf(i));
			Temperament temp = mgr.getTemperament(i, false);
			pref.setTitle(temp.getName());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing before reloading keeps entries from piling up each time the activity resumes,
		// for example after returning from the editor.
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().removeAll();
		}
		addPreferencesFromResource(R.xml.temperaments);
		addDefaultTemperamentNames();
		addCustomTemperaments();
	}

	private void addCustomTemperaments() {
		TemperamentManager mgr = Cleartune.getTemperamentManager(this);
		int count = mgr.getTemperamentCount(true);
		// No empty Custom heading is shown, and customCategory is left unchanged in that case.
		if (count == 0) {
			return;
		}
		customCategory = new PreferenceCategory(this);
		customCategory.setTitle("Custom");
		getPreferenceScreen().addPreference(customCategory);
		for (int i = 0; i < count; i++) {
			CustomTemperamentPreference pref = new CustomTemperamentPreference(this);
			pref.setKey(String.valueOf(i));
			Temperament temp = mgr.getTemperament(i, true);
			pref.setTitle(temp.getName());
			customCategory.addPreference(pref);
		}
	}
	
	void removeCustomTemperament(int index) {
		TemperamentManager mgr = Cleartune.getTemperamentManager(this);
		int oldCount = customCategory.getPreferenceCount();
		mgr.removeCustomTemperament(index);
		customCategory.removePreference(customCategory.getPreference(index));
		// repopulate keys for remaining custom temperaments
		for (int i = index; i < oldCount - 1; i++) {
			customCategory.getPreference(i).setKey(String.valueOf(i));
		}
		// Removing the last custom entry also drops the category that would now be empty.
		if (oldCount == 1)
			getPreferenceScreen().removePreference(customCategory);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean isCustom = preference instanceof CustomTemperamentPreference;
		// Built-in and custom keys overlap, since both start at "0", so the type check above is
		// what tells them apart.
		int tid = Integer.parseInt(preference.getKey());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("temperament_id", tid);
		editor.putBoolean("temperament_is_custom", isCustom);
		editor.commit();
		finish();
		return true;
	}

}
