/*
 * Drives the preference screens through their list rows and dialogs, as a user would. The tests
 * cover built-in temperament and notation selection, the add, edit, revert and delete cycle of a
 * custom entry through one shared helper, the main settings screen's summaries and stored values,
 * and the info screen's outgoing intents. click() finds a preference's adapter row and clicks it.
 * Dialogs are answered through ShadowAlertDialog, and started intents are read from the activity's
 * shadow. Assertions check both the screens and the preferences or manager contents that the main
 * screen reads.
 */
package com.obrodex.cleartune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

/** The settings, selection, edit and info screens */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private SharedPreferences prefs;

	@Before
	public void setUp()
	{
		// Clears the managers cached statically by Cleartune, so each test loads them afresh.
		ReflectionHelpers.setStaticField(Cleartune.class, "temperamentManager", null);
		ReflectionHelpers.setStaticField(Cleartune.class, "notationManager", null);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Clicks the row of the preference, as a touch on the list does */
	static void click(PreferenceActivity activity, Preference preference)
	{
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Rows are matched by identity against the adapter's items, which are the screen's
			// Preference objects.
			if (adapter.getItem(i) == preference)
			{
				// Clicking by position goes through the list's item click handling as a touch
				// would. Idling the main looper then runs anything the click posted.
				list.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + preference);
	}

	static void click(PreferenceActivity activity, String key)
	{
		// Looks up the preference by key, then clicks its row like the overload above.
		click(activity, activity.findPreference(key));
	}

	/** Picks an entry of a list preference's dialog */
	private static void choose(PreferenceActivity activity, String key, int index)
	{
		click(activity, key);
		// The index is the entry's position in the dialog; for the lists tested below, position
		// and stored int match.
		shadowOf(latestDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/** The first entry of the Custom category */
	private static Preference firstCustom(PreferenceActivity screen)
	{
		// The last top-level item of the screen must be the Custom category, or the cast fails.
		PreferenceGroup custom = (PreferenceGroup) screen.getPreferenceScreen()
				.getPreference(screen.getPreferenceScreen().getPreferenceCount() - 1);
		return custom.getPreference(0);
	}

	/** Clicks the edit button of the first custom entry, then Edit (0) or Delete (1) */
	private static void editOrDelete(PreferenceActivity screen, int item)
	{
		// The row view is built on demand and its custom widget clicked. The dialog it opens lists
		// Edit at 0 and Delete at 1.
		firstCustom(screen).getView(null, screen.getListView())
				.findViewById(R.id.preference_widget_custom_temperament).performClick();
		shadowOf(latestDialog()).clickOnItem(item);
	}

	static String summary(PreferenceActivity activity, String key)
	{
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(activity.findPreference(key).getSummary());
	}

	private static Intent nextStarted(Activity activity)
	{
		// Each call consumes the next recorded intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void choosingABuiltInStoresItsId()
	{
		PreferenceActivity screen = Robolectric.setupActivity(TemperamentSelectionActivity.class);
		// Built-in entries are keyed by their index as a string. Clicking one stores that int id
		// with is_custom false and finishes the screen.
		assertEquals("Just intonation", screen.findPreference("2").getTitle());
		click(screen, "2");
		assertEquals(2, prefs.getInt("temperament_id", 0));
		assertFalse(prefs.getBoolean("temperament_is_custom", true));
		assertTrue(screen.isFinishing());

		screen = Robolectric.setupActivity(NotationSelectionActivity.class);
		assertEquals("German", screen.findPreference("2").getTitle());
		click(screen, "2");
		assertEquals(2, prefs.getInt("notation_id", 0));
		assertFalse(prefs.getBoolean("notation_is_custom", true));
	}

	/** Adds, edits, reverts and deletes a custom entry through the selection and edit screens */
	private void customEntryLifecycle(Class<? extends PreferenceActivity> selection,
			Class<? extends Activity> edit, String idKey, String[] fields, String storedA,
			Supplier<String> firstStored)
	{
		PreferenceActivity screen = Robolectric.setupActivity(selection);
		// Top-level count before adding. Deleting the only custom entry must bring it back, so the
		// Custom category disappears when empty.
		int builtIns = screen.getPreferenceScreen().getPreferenceCount();
		// Menu item 0 starts the editor with action "create".
		shadowOf(screen).clickMenuItem(0);
		Intent create = nextStarted(screen);
		assertEquals("create", create.getAction());

		// an empty name is refused
		Activity editor = Robolectric.buildActivity(edit, create).setup().get();
		// Saving with an empty name shows an alert and keeps the editor open.
		editor.findViewById(R.id.saveButton).performClick();
		assertFalse(editor.isFinishing());
		AlertDialog alert = latestDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Please enter a name"));
		alert.dismiss();
		// cancel leaves a new one
		editor.findViewById(R.id.discardButton).performClick();
		// Discard in create mode just finishes.
		assertTrue(editor.isFinishing());

		editor = Robolectric.buildActivity(edit, create).setup().get();
		((EditText) editor.findViewById(R.id.temperament_name)).setText("Mine");
		// The twelve offset fields have consecutive ids from temperament_offset_1, and fields[i]
		// goes into the i-th.
		for (int i = 0; i < 12; i++)
			((EditText) editor.findViewById(R.id.temperament_offset_1 + i)).setText(fields[i]);
		editor.findViewById(R.id.saveButton).performClick();
		assertTrue(editor.isFinishing());
		// stored A-first
		assertEquals(storedA, firstStored.get());

		// the new entry is listed under Custom; its edit button opens it
		screen = Robolectric.setupActivity(selection);
		assertEquals("Mine", firstCustom(screen).getTitle());
		// Edit from the row dialog restarts the editor with action "edit" and the stored values.
		editOrDelete(screen, 0);
		Intent editIntent = nextStarted(screen);
		assertEquals("edit", editIntent.getAction());
		editor = Robolectric.buildActivity(edit, editIntent).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.temperament_name);
		// temperament_offset_10 is the field that received fields[9], the first value stored.
		EditText a = (EditText) editor.findViewById(R.id.temperament_offset_10);
		assertEquals("Mine", name.getText().toString());
		assertEquals(storedA, a.getText().toString());
		// revert restores what was stored
		name.setText("Changed");
		a.setText("9");
		// In edit mode, discard restores the stored text and keeps the editor open instead of
		// finishing.
		editor.findViewById(R.id.discardButton).performClick();
		assertEquals("Mine", name.getText().toString());
		assertEquals(storedA, a.getText().toString());
		assertFalse(editor.isFinishing());
		name.setText("Renamed");
		// The rename is saved here and checked on the next selection screen.
		editor.findViewById(R.id.saveButton).performClick();

		// chosen, then deleted
		screen = Robolectric.setupActivity(selection);
		click(screen, firstCustom(screen));
		// Choosing a custom entry stores is_custom true and its index among custom entries, 0
		// here.
		assertTrue(prefs.getBoolean(idKey + "_is_custom", false));
		assertEquals(0, prefs.getInt(idKey + "_id", -1));
		screen = Robolectric.setupActivity(selection);
		assertEquals("Renamed", firstCustom(screen).getTitle());
		// Delete is item 1 of the row dialog.
		editOrDelete(screen, 1);
		assertEquals(builtIns, screen.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void customTemperamentIsAddedEditedRevertedAndDeleted()
	{
		String[] fields = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "-9.26", "10", "11" };
		customEntryLifecycle(TemperamentSelectionActivity.class, EditTemperamentActivity.class,
				"temperament", fields, "-9.3", () -> String.valueOf(Cleartune
						.getTemperamentManager(RuntimeEnvironment.getApplication()).getTemperament(0, true).getOffsets()[0]));
		// After the delete no custom temperament remains.
		assertEquals(0, Cleartune.getTemperamentManager(RuntimeEnvironment.getApplication()).getTemperamentCount(true));
	}

	@Test
	public void customNotationIsAddedEditedRevertedAndDeleted()
	{
		String[] fields = { "c", "d♭", "d", "e♭", "e", "f", "g♭", "g", "a♭", "a", "b♭", "b" };
		customEntryLifecycle(NotationSelectionActivity.class, EditNotationActivity.class, "notation", fields, "a",
				() -> Cleartune.getNotationManager(RuntimeEnvironment.getApplication()).getNotation(0, true).getNotes()[0]);
		assertEquals(0, Cleartune.getNotationManager(RuntimeEnvironment.getApplication()).getNotationCount(true));
	}

	private static AlertDialog latestDialog()
	{
		// The most recent alert dialog from any activity.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void enterCalibration(PreferenceActivity settings, String text)
	{
		// Opens the calibration dialog, types the text and presses OK. Idling then lets the change
		// and its summary update run.
		click(settings, "calibration_frequency");
		((EditTextPreference) settings.findPreference("calibration_frequency")).getEditText().setText(text);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsShowSummariesAndStoreWhatTheMainScreenReads()
	{
		PreferenceActivity settings = Robolectric.setupActivity(Preferences.class);
		// The root is shown as "N/A" and disabled under the default temperament, but enabled once
		// temperament 4 is stored and a root chosen.
		assertEquals("Equal", summary(settings, "temperamentPref"));
		assertEquals("N/A", summary(settings, "temperament_root"));
		assertFalse(settings.findPreference("temperament_root").isEnabled());
		assertEquals("Standard", summary(settings, "notationPref"));
		assertEquals("440.0Hz", summary(settings, "calibration_frequency"));
		assertEquals("High", summary(settings, "needle_damping"));
		// The debug group is absent until unlocked further down.
		assertNull(settings.findPreference("debug_preferences"));

		// the lists store ints
		choose(settings, "waveform", 3);
		assertEquals(3, prefs.getInt("waveform", 0));
		assertEquals("Sawtooth", summary(settings, "waveform"));
		choose(settings, "transposition", 2);
		assertEquals(2, prefs.getInt("transposition", 0));
		assertEquals("D", summary(settings, "transposition"));
		// temperament_id is written straight to preferences; after the next choice the temperament
		// summary reads Werckmeister III.
		prefs.edit().putInt("temperament_id", 4).commit();
		choose(settings, "temperament_root", 7);
		assertEquals(7, prefs.getInt("temperament_root", 0));
		assertEquals("Werckmeister III", summary(settings, "temperamentPref"));
		assertEquals("G", summary(settings, "temperament_root"));
		assertTrue(settings.findPreference("temperament_root").isEnabled());

		click(settings, "temperamentPref");
		// The temperament and notation rows open their selection activities.
		assertEquals(TemperamentSelectionActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		click(settings, "notationPref");
		assertEquals(NotationSelectionActivity.class.getName(), nextStarted(settings).getComponent().getClassName());

		// calibration is rounded and clamped
		enterCalibration(settings, "441.26");
		// Calibration is rounded to one decimal (441.26 gives 441.3) and clamped to 1–1000 Hz.
		// Text that is not a number stores 440.
		assertEquals(441.3f, prefs.getFloat("calibration_frequency", 0), 0.001f);
		assertEquals("441.3Hz", summary(settings, "calibration_frequency"));
		enterCalibration(settings, "5000");
		assertEquals(1000f, prefs.getFloat("calibration_frequency", 0), 0);
		enterCalibration(settings, "0.2");
		assertEquals(1f, prefs.getFloat("calibration_frequency", 0), 0);
		enterCalibration(settings, "abc");
		assertEquals(440f, prefs.getFloat("calibration_frequency", 0), 0);

		// the code that makes a value starting with "-" unlocks the debug options
		enterCalibration(settings, "*123");
		// This entry shows a "Debug options enabled" message and leaves calibration at 440.
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Debug options enabled"));
		assertEquals(440f, prefs.getFloat("calibration_frequency", 0), 0);
		settings = Robolectric.setupActivity(Preferences.class);
		// A fresh settings screen now lists the debug group, and clicking the override row sets it
		// to true.
		assertNotNull(settings.findPreference("debug_preferences"));
		click(settings, "sampling_rate_override");
		assertTrue(prefs.getBoolean("sampling_rate_override", false));
	}

	@Test
	public void infoSendsMailAndOpensTheWebsite()
	{
		PreferenceActivity info = Robolectric.setupActivity(InfoActivity.class);
		click(info, "support_email");
		// The email row starts an intent wrapping an ACTION_SEND mail in EXTRA_INTENT, addressed
		// to the support address.
		Intent mail = nextStarted(info).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@tuner.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(info, "website");
		Intent web = nextStarted(info);
		// The website row opens the site with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.tuner.example", web.getDataString());
	}
}
