/*
 * A preference row for one user-made notation whose key is its numeric id. Its widget button opens
 * an Edit/Delete dialog. Edit starts EditNotationActivity with the id; Delete asks the owning
 * selection activity to remove it.
 */
package com.obrodex.cleartune;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;

public class CustomNotationPreference extends Preference 
	implements View.OnClickListener {

	/**
	 * Kept to open the dialog, start the editor and call removeCustomNotation.
	 */
	private final NotationSelectionActivity activity;

	public CustomNotationPreference(NotationSelectionActivity activity) 
	{
		super(activity);
		this.activity = activity;
		setWidgetLayoutResource(R.layout.preference_widget_custom_temperament);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The button exists only if the widget layout inflated, so it is null-checked.
		View editButton = view.findViewById(R.id.preference_widget_custom_temperament);
		if(editButton != null) {
			editButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		final CharSequence[] items = {"Edit", "Delete"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Edit Notation");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Index 0 is "Edit"; any other index is "Delete".
		        if (item == 0)
		        {
		        	Intent editNotationActivity = new Intent(activity,
		                    EditNotationActivity.class);
		        	editNotationActivity.setAction("edit");
		        	// The key must parse as an integer id; Integer.parseInt throws
		        	// NumberFormatException otherwise.
		        	editNotationActivity.putExtra("custom_notation_id", Integer.parseInt(getKey()));
		            activity.startActivity(editNotationActivity);
		        }
		        else
		        {
		        	activity.removeCustomNotation(Integer.parseInt(getKey()));
		        }
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
