/*
 * Shows the information screen from the info preference XML and wires two entries to outside apps.
 * "support_email" opens a chooser for a prefilled plain-text email, and "website" opens the site
 * in a viewer.
 */
package com.obrodex.cleartune;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class InfoActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.info);
		
		Preference emailPref = findPreference("support_email");
		emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
			      // The body starts with blank lines so the user can type above the appended
			      // device build fingerprint.
			      String emailString = "\n\n\n\n"+"Device Info: "+Build.FINGERPRINT;
			      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			      emailIntent.setType("text/plain");
			      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@tuner.example"});
			      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cleartune support");
			      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailString);
			      // Wrapping the intent in a chooser lets the user pick which installed app sends
			      // the message.
			      startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				// Returning false reports the click as unhandled, so the preference's default
				// click handling still runs after the intent is started.
				return false;
			}
		});
		
		Preference websitePref = findPreference("website");
		websitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.tuner.example"));
				startActivity(intent);
				return false;
			}
		});
		
	}
	
}
