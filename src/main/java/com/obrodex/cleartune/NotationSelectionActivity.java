/*
 * Lists notations as a preference screen with two groups: built-in entries loaded from an XML
 * resource, and a "Custom" category built from the notation manager. Tapping an entry saves its
 * index and kind to the default shared preferences and closes the screen. Each entry's key is its
 * index within its group, so the click handler can parse the key straight back into an id. Removal
 * re-keys the later entries so that this stays true. The whole list is rebuilt on every resume, so
 * changes made in the editor show up on return.
 */
package com.obrodex.cleartune;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

public class NotationSelectionActivity extends PreferenceActivity
{
	private PreferenceCategory customCategory;

	private static final int MENU_ADD = 0;

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem addItem = menu.add(Menu.NONE, MENU_ADD, 0, "Add").setIcon(
				android.R.drawable.ic_menu_add);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			addItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ADD:
			// The "create" action opens the editor; anything it adds appears because onResume
			// rebuilds the list when this screen comes back.
			Intent intent = new Intent(getBaseContext(),
					EditNotationActivity.class);
			intent.setAction("create");
			startActivity(intent);
			return true;
		}
		return false;
	}

	private void addDefaultNotationNames()
	{
		NotationManager notationManager = Cleartune
				.getNotationManager(this);
		int numDefaultNotations = notationManager.getNotationCount(false);
		for (int i = 0; i < numDefaultNotations; i++)
		{
			// Assumes the XML declares one preference keyed "0", "1", … for each built-in
			// notation; a missing key makes findPreference return null and this line throw.
			Preference pref = findPreference(String.valueOf(i));
			pref.setTitle(notationManager.getNotation(i, false).getName());
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
		// Clearing first stops repeated resumes from stacking duplicate copies of the resource
		// entries.
		if (getPreferenceScreen() != null)
			getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.notations);
		addDefaultNotationNames();
		addCustomNotations();
	}

	private void addCustomNotations()
	{
		NotationManager mgr = Cleartune.getNotationManager(this);

		int customCount = mgr.getNotationCount(true);

		// The category is added only when at least one custom notation exists, so an empty
		// "Custom" heading never shows.
		if (customCount != 0)
		{
			customCategory = new PreferenceCategory(this);
			customCategory.setTitle("Custom");
			getPreferenceScreen().addPreference(customCategory);

			for (int i = 0; i < customCount; i++)
			{
				CustomNotationPreference pref = new CustomNotationPreference(
						this);
				pref.setKey(String.valueOf(i));
				pref.setTitle(mgr.getNotation(i, true).getName());
				customCategory.addPreference(pref);
			}
		}
	}

	void removeCustomNotation(int id)
	{
		NotationManager mgr = Cleartune.getNotationManager(this);
		// The count is read before removal. For example, with 4 entries and id 1, the loop re-keys
		// positions 1 and 2 as "1" and "2", so the keys match positions 0..2 again; when the count
		// was 1, the now-empty category is dropped.
		int customCount = customCategory.getPreferenceCount();

		mgr.removeCustomNotation(id);

		customCategory.removePreference(customCategory.getPreference(id));
		for (int i = id; i < customCount - 1; i++)
			customCategory.getPreference(i).setKey(String.valueOf(i));
		if (customCount == 1)
			getPreferenceScreen().removePreference(customCategory);
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference)
	{
		boolean isCustom = preference instanceof CustomNotationPreference;
		// Every clickable entry needs a decimal key, or parseInt throws.
		int id = Integer.parseInt(preference.getKey());

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notation_id", id);
		editor.putBoolean("notation_is_custom", isCustom);
		editor.commit();

		finish();

		return true;
	}
}
