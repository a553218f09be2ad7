/*
 * Lets the user create a new custom notation or edit an existing one, made of a name and twelve
 * note strings. The intent action picks the mode. In edit mode, onCreate loads the notation from
 * the notation manager, fills the fields and keeps the loaded name and notes for revert. The save
 * button and the Done/Add menu item both go through done(), which checks the name, gathers the
 * fields and passes them to the manager. The discard button and the Revert/Cancel menu item both
 * go through revert().
 */
package com.obrodex.cleartune;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditNotationActivity extends Activity implements View.OnClickListener {

	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_CREATE = "create";
	public static final String INTENT_CUSTOM_NOTATION_ID = "custom_notation_id";
	
	/**
	 * Name and notes as loaded in edit mode; revert() restores the fields from these. They stay
	 * null in create mode.
	 */
	private String[] originalStrings;
	private String originalName;
	private int customNotationId;

	private EditText nameField;
	private EditText[] noteFields;
	
	public static final int MENU_DONE = 0;
	public static final int MENU_REVERT = 1;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the create action gets Add/Cancel. Every other action gets Done/Revert, matching
		// the else branch in done() and revert().
		if (getIntent().getAction().equals(ACTION_CREATE)) {
			menu.add(0, MENU_DONE, 0, "Add").setIcon(android.R.drawable.ic_menu_add);
			menu.add(0, MENU_REVERT, 0, "Cancel").setIcon(android.R.drawable.ic_menu_delete);
		} else {
			menu.add(0, MENU_DONE, 0, "Done").setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, MENU_REVERT, 0, "Revert").setIcon(android.R.drawable.ic_menu_revert);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case MENU_DONE:
			done();
			break;
		case MENU_REVERT:
			revert();
			break;
		default:
			result = false;
			break;
		}

		return result;
	}	

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.saveButton:
			done();
			break;
		case R.id.discardButton:
			revert();
			break;
		}		
	}

	/**
	 * Rejects an empty name with a dialog and stays open. Otherwise it adds a notation under the
	 * create action, or overwrites customNotationId under any other action, then closes with
	 * RESULT_OK.
	 */
	private void done() {		
		//does the name exist?
		String name = nameField.getText().toString();
		if (name.length() == 0) {
			alertEmptyName();
			return;
		}

		// The fields are laid out so that field index 9 holds note index 0. So notes[i] comes from
		// field (i + 9) % 12. For example, notes[0] is read from field 9 and notes[3] from field
		// 0.
		final int fieldOfA = 9;
		String[] notes = new String[12];
		for (int i = 0; i < 12; i++) {
			notes[i] = noteFields[(i + fieldOfA) % 12].getText().toString();
		}

		if (getIntent().getAction().equals(ACTION_CREATE)) {
			Cleartune.getNotationManager(this).addCustomNotation(name, notes);
		} else {
			Cleartune.getNotationManager(this).editCustomNotation(customNotationId, name, notes);
		}

		setResult(RESULT_OK);
		finish();
	}

	private void alertEmptyName() {
		// Posts the dialog build to the UI thread. When called from a click handler, which already
		// runs there, it simply runs.
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog alert = new AlertDialog.Builder(EditNotationActivity.this)
				.setMessage("Please enter a name for this notation.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", null)
				.create();

				alert.show();
			}
		});
	}

	private void revert() {
		// In create mode there is nothing to restore, so it closes without setting a result. In
		// edit mode it only resets the fields and leaves the activity open.
		if (getIntent().getAction().equals(ACTION_CREATE)) {
			finish();
		} else {
			final int fieldOfA = 9;
			nameField.setText(originalName);
			for (int i = 0; i < 12; i++) {
				// Uses the same rotation by nine as done(), so each loaded note returns to the
				// field it came from.
				noteFields[(i + fieldOfA) % 12].setText(originalStrings[i]);
			}
		}
	}
	
	/**
	 * Index k holds the view with id temperament_offset_(k + 1). The rotation in done(), revert()
	 * and onCreate depends on this order.
	 */
	private EditText[] getTextFields() {
		EditText[] a = new EditText[12];
		a[0] = (EditText)findViewById(R.id.temperament_offset_1);
		a[1] = (EditText)findViewById(R.id.temperament_offset_2);
		a[2] = (EditText)findViewById(R.id.temperament_offset_3);
		a[3] = (EditText)findViewById(R.id.temperament_offset_4);
		a[4] = (EditText)findViewById(R.id.temperament_offset_5);
		a[5] = (EditText)findViewById(R.id.temperament_offset_6);
		a[6] = (EditText)findViewById(R.id.temperament_offset_7);
		a[7] = (EditText)findViewById(R.id.temperament_offset_8);
		a[8] = (EditText)findViewById(R.id.temperament_offset_9);
		a[9] = (EditText)findViewById(R.id.temperament_offset_10);
		a[10] = (EditText)findViewById(R.id.temperament_offset_11);
		a[11] = (EditText)findViewById(R.id.temperament_offset_12);

		return a;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_notation);

		findViewById(R.id.saveButton).setOnClickListener(this);
		findViewById(R.id.discardButton).setOnClickListener(this);
		
		noteFields = getTextFields();
		nameField = (EditText) findViewById(R.id.temperament_name);
		
		if (getIntent().getAction().equals(ACTION_CREATE)) {
			((Button)findViewById(R.id.saveButton)).setText("Add");
			((Button)findViewById(R.id.discardButton)).setText("Cancel");
		} else if (getIntent().getAction().equals(ACTION_EDIT)) {
			// If the extra is absent, id 0 is used. getNotation with custom=true falls back to the
			// first default notation when the id is out of range.
			customNotationId = getIntent().getIntExtra(INTENT_CUSTOM_NOTATION_ID, 0);
			NotationManager.Notation notation = Cleartune.getNotationManager(this).getNotation(customNotationId, true);
			
			nameField.setText(notation.getName());
			originalName = notation.getName();
			originalStrings = notation.getNotes();
			
			final int fieldOfA = 9;
			for (int i = 0; i < 12; i++) {
				noteFields[(i + fieldOfA) % 12].setText(originalStrings[i]);
			}
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
