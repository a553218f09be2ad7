/*
 * Main tuner screen with two modes picked by a pair of toggle buttons: tuner, which listens and
 * shows pitch, and pitch pipe, which plays the note chosen on the note wheel. Tuner and PitchPipe
 * both report to one GUIUpdater, which copies results into fields and posts itself to the UI
 * thread to redraw the needle, indicator and HUD. Settings are read from the default shared
 * preferences at resume and on each change. onPause saves the mode and last note, stops audio and
 * unchecks the mode buttons. onResume re-checks one of them so its handler sets the mode up again.
 */
package com.obrodex.cleartune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Cleartune extends Activity 
	implements SharedPreferences.OnSharedPreferenceChangeListener, 
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, NoteWheel.NoteViewDelegate,
		OctaveView.OctaveDelegate{

	private Tuner tuner;
	/**
	 * Shared across activity instances; created on the first call to getTemperamentManager and
	 * then reused.
	 */
	private static TemperamentManager temperamentManager;
	private static NotationManager notationManager;
	private int lastSelectedNote;
	private PowerManager.WakeLock wl;
	private PitchPipe pitchPipe;

	private TextView statusBar;
	private NoteWheel noteWheel;
	private NeedleView needleView;
	private OctaveView octaveView;
	private ToggleButton tunerButton;
	private ToggleButton pitchButton;
	private ImageView indicator;
	private ImageButton infoButton;
	private ToggleButton powerButton;
	private ToggleButton lockButton;
	private TextView hudFreq;
	private TextView hudNote;
	private ImageView hudView;
	private static final String TAG = "Cleartune";
	
	/**
	 * Lazily builds the manager with the context given on the first call; later calls ignore their
	 * argument.
	 */
	public static TemperamentManager getTemperamentManager(Context app)
	{
		if (temperamentManager == null)
			temperamentManager = new TemperamentManager(app);
		return temperamentManager;
	}

	public static NotationManager getNotationManager(Context app)
	{
		if (notationManager == null)
			notationManager = new NotationManager(app);
		return notationManager;
	}

	
	
	private GUIUpdater updater = new GUIUpdater();
	
	/**
	 * Carries data from the audio callbacks to the UI. The callback fills the fields and posts
	 * this runnable, and run() draws them on the UI thread.
	 */
	private class GUIUpdater implements Runnable, 
		Tuner.TunerDelegate, PitchPipe.PitchPipeDelegate  {
		private static final int MIN_ALPHA = 77;
		private static final int ALPHA_INCREMENT = 70;
		
		int note, octave;
		float current_frequency, cents_off;
		/**
		 * Alpha shared by the needle and the indicator drawable. It changes in steps of 70, e.g.
		 * fade-out 255 → 185 → 115 → 45, then stops because 45 is not above 77. Fade-in goes 45 →
		 * 115 → 185 → 255.
		 */
		volatile int currentAlpha = 255;			
		volatile boolean fadeIn;
		volatile boolean updateDisplay = false;
		/**
		 * True when no post is pending. The callback clears it before posting and run() sets it
		 * again, so at most one runnable is queued at a time.
		 */
		volatile boolean updated = true;

		@Override
		public void run()
		{
			int a = currentAlpha;
			// Nothing is drawn in pitch-pipe mode, but updated is still reset at the end. Within
			// ±3 cents the indicator shows its selected (in-tune) state.
			if (tunerButton.isChecked())
			{
				//Update the in-tune indicator image
				if (cents_off >= -3 && cents_off <= 3)
					indicator.setSelected(true);
				else
					indicator.setSelected(false);
				
				// False when the last callback had low confidence, so only the fade runs and the
				// readings stay as they were.
				if (updateDisplay)
				{
					//Update the avg freq and note display in the HUD
					hudFreq.setText(String.format("%.1fHz", current_frequency));
					hudNote.setText(String.format("%s%d", NoteWheel.STANDARD_NOTE_NAMES[note], octave));
					// While the lock button is checked the wheel stays on its note; the needle
					// still moves.
					if (!lockButton.isChecked()) //Update the note wheel
						noteWheel.setNote(note + cents_off / 100);
					//Needle view
					needleView.setValue(cents_off);
				}
				
				//Gradually fade the UI elements in or out based on the confidence level
				if (fadeIn)
				{
					// Stops once alpha reaches 255; the last step lands exactly on 255 from 185.
					if (a < 255)
					{
						a += ALPHA_INCREMENT;
						needleView.setNeedleAlpha(a);
						Drawable d = indicator.getDrawable();
						d.setAlpha(a);
						indicator.invalidate();
						currentAlpha = a;
					}
				}
				else
				{
					if (a > MIN_ALPHA)
					{
						a -= ALPHA_INCREMENT; //Gradual fade out
						needleView.setNeedleAlpha(a);
						Drawable d = indicator.getDrawable();
						d.setAlpha(a);
						indicator.invalidate();
						currentAlpha = a;
					}
				}
			}
			updated = true;
		}
		
		/**
		 * Called with each analysis result. When confidence is above 200 it stores the readings
		 * and requests a redraw. Otherwise it only requests fade-out steps until the alpha is at
		 * or below MIN_ALPHA. All calls are dropped while a post is still pending.
		 */
		@Override
		public void updatedFrequencyData(int note, int octave, float note_freq,
				float cents_off, float current_frequency, float confidence) 
		{
			if (updated)
			{
				if (confidence > 200.0f)
				{
					fadeIn = true;
					updated = false;
					this.note = note;
					this.octave = octave;
					this.cents_off = cents_off;
					this.current_frequency = current_frequency;
					updateDisplay = true;
					runOnUiThread(this);
				}
				else
				{
					updateDisplay = false;
					fadeIn = false;
					// Once fully faded, low-confidence results post nothing, so no UI work is
					// queued while there is silence.
					if (currentAlpha > MIN_ALPHA)
					{
						updated = false;
						runOnUiThread(this);
					}
				}
			}
		}


		@Override
		public void notifyError(int error) {
		}

		@Override
		public void notifyContingencySampleRate(int rate) {
			Log.d(TAG, "Using contingency sampling rate: " + rate);
		}

		@Override
		public void pitchPipeError(int error) {
		}
		
	}

	private static final int MENU_SETTINGS = 0;
	private static final int MENU_INFO = 1;

	/**
	 * The HUD frequency, note and background image are shown or hidden together.
	 */
	private void setHudVisible(boolean visible)
	{
		hudFreq.setVisibility((visible)?View.VISIBLE:View.INVISIBLE);
		hudNote.setVisibility((visible)?View.VISIBLE:View.INVISIBLE);
		hudView.setVisibility((visible)?View.VISIBLE:View.INVISIBLE);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	menu.add(0,MENU_SETTINGS,0,"Settings").setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0,MENU_INFO,0,"Info").setIcon(android.R.drawable.ic_menu_info_details);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Returning false for unknown ids lets the framework handle the item.
    	switch (item.getItemId())
    	{
    	case MENU_SETTINGS:
    		Intent settingsActivity = new Intent(getBaseContext(),
                    Preferences.class);
    		startActivity(settingsActivity);
    		break;
    	case MENU_INFO:
    		Intent infoActivity = new Intent(getBaseContext(),
                    InfoActivity.class);
    		startActivity(infoActivity);
    		break;
    	default:
    		return false;
    	}
    	return true;
    }
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen stays bright only while this
		// activity is in the foreground.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Cleartune");
		
		setContentView(R.layout.main);
		
		statusBar = (TextView)findViewById(R.id.statusBar);
		noteWheel = (NoteWheel)findViewById(R.id.notewheel);
		needleView = (NeedleView)findViewById(R.id.needleview);
		octaveView = (OctaveView)findViewById(R.id.octaveView);
		tunerButton = (ToggleButton)findViewById(R.id.tunerButton);
		pitchButton = (ToggleButton)findViewById(R.id.pitchButton);
		powerButton = (ToggleButton)findViewById(R.id.powerButton);
		lockButton = (ToggleButton)findViewById(R.id.lockButton);
		indicator = (ImageView)findViewById(R.id.indicator);
		infoButton = (ImageButton)findViewById(R.id.infoButton);
		hudNote = (TextView)findViewById(R.id.hud_note);
		hudFreq = (TextView)findViewById(R.id.hud_freq);
		hudView = (ImageView)findViewById(R.id.hud_image);
		
		// Posted to the parent so the hit rectangle is read after layout. The touch area is
		// widened by 20px on the top and left and 5px on the right and bottom.
		final View parent = (View)infoButton.getParent();
	    parent.post(new Runnable() {
	        public void run() {
	            final Rect r = new Rect();
	            infoButton.getHitRect(r);
	            r.top -= 20;
	            r.left -= 20;
	            r.right += 5;
	            r.bottom += 5;
	            parent.setTouchDelegate(new TouchDelegate(r, infoButton));   
	        }
	    });
	    
		infoButton.setOnClickListener(this);
		tunerButton.setOnCheckedChangeListener(this);
		pitchButton.setOnCheckedChangeListener(this);
		powerButton.setOnCheckedChangeListener(this);
		lockButton.setOnCheckedChangeListener(this);

		octaveView.setVisibility(View.INVISIBLE);
		octaveView.setDelegate(this);
		
		//Create the sound processors
		tuner = new Tuner(updater);
		pitchPipe = new PitchPipe(updater);

		noteWheel.setDelegate(this);

		// Settings are applied before the tuner button is checked; checking it runs
		// onCheckedChanged, which starts the tuner.
		initializeSettings();
		
		tunerButton.setChecked(true);
	}

	/**
	 * Pushes every stored setting into the tuner, pitch pipe, wheel and views. The defaults used
	 * here are 440 Hz calibration, damping 2 and a 48000 Hz override only when the flag is set.
	 */
	private void initializeSettings()
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Temperament
		boolean is_custom = p.getBoolean("temperament_is_custom", false);
		int selectedValue = p.getInt("temperament_id", 0);
		pitchPipe.setWaveform(p.getInt("waveform", 0));

		tuner.setTemperament(getTemperamentManager(this).getTemperament(selectedValue, is_custom).getOffsets(),
				p.getInt("temperament_root", 0));
		//Calibration frequency
		tuner.setCalibration(p.getFloat("calibration_frequency", 440.0f));
		//Animation rate
		int rate = p.getInt("needle_damping", 2);
		tuner.setNeedleDamping(rate);
		needleView.setAnimationEnabled(rate != 0);
		noteWheel.setAnimationEnabled(rate != 0);
		//Forced sampling rate
		tuner.setSamplingRate(p.getBoolean("sampling_rate_override", false) ? 48000 : Tuner.SAMPLING_RATE_AUTOMATIC);
		// Sends the wheel's current note to the tuner lock, octave view and pitch pipe.
		noteUpdated();
		//Notation
		is_custom = p.getBoolean("notation_is_custom", false);
		selectedValue = p.getInt("notation_id", 0);
		noteWheel.setNoteNames(getNotationManager(this).getNotation(selectedValue, is_custom).getNotes());
		noteWheel.setTransposition(p.getInt("transposition", 0));
		//HUD
		setHudVisible(p.getBoolean("hud_enabled", false) && tunerButton.isChecked());
	}

	@Override
	public void onClick(View v) {
		// The info button opens the Preferences screen.
		if (v == infoButton)
	    {
    		Intent settingsActivity = new Intent(getBaseContext(),
                    Preferences.class);
    		startActivity(settingsActivity);
        }
	}

	/**
	 * Set while the code flips buttons itself. Handlers then skip their logic, so those changes do
	 * not start or stop audio.
	 */
	private boolean mTogglingCheck = false;
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (!mTogglingCheck)
		{
			if (buttonView == tunerButton)
			{
				// A tap cannot uncheck the active mode; the button re-checks itself, so the two
				// mode buttons act as a pair of radio buttons.
				if (!isChecked)
				{
					tunerButton.setChecked(true);
				}
				else
				{
					// Pitch and power change under the guard, so their handlers do nothing. That
					// is why tuner.start() is called directly below.
					mTogglingCheck = true;
					setHudVisible(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hud_enabled", false));
					pitchButton.setChecked(false);
					powerButton.setChecked(true);
					mTogglingCheck = false;
					// Left outside the guard, so the lock branch runs while tuner mode is active
					// and unlocks the tuner from the wheel's note.
					lockButton.setChecked(false);
					noteWheel.setMovable(false);
					noteWheel.setLockedToNote(true);
					pitchPipe.stop();
					tuner.start();
					octaveView.setVisibility(View.INVISIBLE);
					needleView.setVisibility(View.VISIBLE);
				}
			}	
			else if (buttonView == pitchButton)
			{
				if (!isChecked)
				{
					pitchButton.setChecked(true);
				}
				else
				{
					setHudVisible(false);
					mTogglingCheck = true;
					tunerButton.setChecked(false);
					// Power is turned off under the guard, so the pitch pipe stays silent until
					// the user turns power on.
					powerButton.setChecked(false);
					mTogglingCheck = false;
					// Outside the guard, and the tuner button is already unchecked, so the lock
					// branch passes lock=true to the wheel through its pitch-pipe path.
					lockButton.setChecked(true);
					noteWheel.setMovable(true);
					tuner.stop();
					needleView.setVisibility(View.INVISIBLE);
					octaveView.setVisibility(View.VISIBLE);

					//Clear out the needle and indicator views
					needleView.setNeedleAlpha(255);
					indicator.getDrawable().setAlpha(255);
					indicator.invalidate();
					indicator.setSelected(true);
	
					//Set the note wheel to the last used note
					noteWheel.spinToNote(lastSelectedNote);
				}
			}
			else if (buttonView == lockButton)
			{
				// In tuner mode the lock holds the tuner to the wheel's note and lets the wheel
				// move. In pitch-pipe mode it only forwards the lock state to the wheel.
				if (tunerButton.isChecked())
				{
					noteWheel.setMovable(isChecked);
					tuner.setLockedToNote(isChecked, noteWheel.getNote());
				}
				else if (pitchButton.isChecked())
				{
					noteWheel.setLockedToNote(isChecked);
				}
			}
			else if (buttonView == powerButton)
			{
				// Power starts or stops whichever sound processor belongs to the active mode.
				if (pitchButton.isChecked())
				{
					if (isChecked)
						pitchPipe.start();
					else
						pitchPipe.stop();
				}
				else if (tunerButton.isChecked())
				{
					if (isChecked)
						tuner.start();
					else
						tuner.stop();
				}
			}
		}
	}

	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with the register call in onResume, so settings changes are not handled while
		// paused.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (pitchButton.isChecked())
			editor.putString("default_mode", "pitchpipe");
		else
			editor.putString("default_mode", "tuner");
		editor.putInt("last_selected_note", lastSelectedNote);
		editor.commit();
		wl.release();
		tuner.stop();
		pitchPipe.stop();
		// Unchecking both mode buttons means the setChecked(true) in onResume is a real change, so
		// the listener fires and sets the mode up again.
		mTogglingCheck = true;
		tunerButton.setChecked(false);
		pitchButton.setChecked(false);
		powerButton.setChecked(false);
		mTogglingCheck = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		initializeSettings();
		lastSelectedNote = PreferenceManager.getDefaultSharedPreferences(this).getInt("last_selected_note", 0);
		// The default is "tuner", so tuner mode is used until pitch-pipe mode has been saved once.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("default_mode", "tuner").equals("pitchpipe"))
			pitchButton.setChecked(true);
		else
			tunerButton.setChecked(true);
		updateStatusBar();
		wl.acquire();
	}

	/**
	 * Applies one changed setting by key; keys not listed here are ignored until the next
	 * initializeSettings.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (key.equals("waveform"))
		{
			pitchPipe.setWaveform(pref.getInt("waveform", 0));
		}
		else if (key.equals("temperament_id") || key.equals("temperament_is_custom"))
		{
			boolean is_custom = pref.getBoolean("temperament_is_custom", false);
			int selectedValue = pref.getInt("temperament_id", 0);
			
			tuner.setTemperament(getTemperamentManager(this).getTemperament(selectedValue, is_custom).getOffsets(), 
					PreferenceManager.getDefaultSharedPreferences(this).getInt("temperament_root", 0));
			updateStatusBar();
		}
		else if (key.equals("calibration_frequency"))
		{
			tuner.setCalibration(PreferenceManager.getDefaultSharedPreferences(this).getFloat("calibration_frequency", 440.0f));
			updateStatusBar();
		}
		else if (key.equals("temperament_root"))
		{
			updateStatusBar();
		}
		else if (key.equals("transposition"))
		{
			updateStatusBar();
			noteWheel.setTransposition(pref.getInt("transposition", 0));
		}
		else if (key.equals("notation_id") || key.equals("notation_is_custom"))
		{
			boolean is_custom = pref.getBoolean("notation_is_custom", false);
			int selectedValue = pref.getInt("notation_id", 0);
			noteWheel.setNoteNames(getNotationManager(this).getNotation(selectedValue, is_custom).getNotes());
		}
		else if (key.equals("needle_damping"))
		{
			int rate = pref.getInt("needle_damping", 2);
			tuner.setNeedleDamping(rate);
			needleView.setAnimationEnabled(rate != 0);
			noteWheel.setAnimationEnabled(rate != 0);
		}
		else if (key.equals("hud_enabled"))
		{
			if (pref.getBoolean("hud_enabled", false)){
				hudFreq.setVisibility(View.VISIBLE);
				hudNote.setVisibility(View.VISIBLE);
				hudView.setVisibility(View.VISIBLE);
			} else {
				hudFreq.setVisibility(View.INVISIBLE);
				hudNote.setVisibility(View.INVISIBLE);
				hudView.setVisibility(View.INVISIBLE);
			}
		}
		else if (key.equals("sampling_rate_override"))
		{
			tuner.setSamplingRate(pref.getBoolean("sampling_rate_override", false) ? 48000 : Tuner.SAMPLING_RATE_AUTOMATIC);
		}
	}
	
	/**
	 * Builds the status text from up to four parts: a transposition marker, the A4 calibration
	 * when it is not 440, the temperament name, and its root in parentheses.
	 */
	private void updateStatusBar()
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean is_custom = p.getBoolean("temperament_is_custom", false);
		int selectedValue = p.getInt("temperament_id", 0);
		int trans = p.getInt("transposition", 0);
		float cal_freq = p.getFloat("calibration_frequency", 440.0f);
		String temperament = getTemperamentManager(this).getTemperament(selectedValue, is_custom).getName();
		int root = p.getInt("temperament_root", 0);
		
		StringBuilder buf = new StringBuilder();
		if (trans != 0)
		{
			buf.append("\u2195");
			// Note names are indexed with an offset of 3 modulo 12, e.g. transposition 2 gives
			// index 5 and 10 gives index 1.
			buf.append(NoteWheel.STANDARD_NOTE_NAMES[(trans + 3) % 12]);
			buf.append("   ");
		}
		if (cal_freq != 440.0f)
		{
			buf.append("A4=");
			buf.append(String.format("%.1f", cal_freq));
			buf.append("Hz   ");
		}
		
		buf.append(temperament);
	
		// The root is shown only when it is non-zero and the temperament is custom or not built-in
		// id 0.
		if (root != 0 && (selectedValue != 0 || is_custom))
		{
			buf.append(" ");
			buf.append("(");
			buf.append(NoteWheel.STANDARD_NOTE_NAMES[(root + 3) % 12]);
			buf.append(")");
		}
		statusBar.setText(buf);
	}

	/**
	 * Called when the wheel's note changes. Locked mode asks for the note's frequency with 0
	 * cents, otherwise with the wheel's cents offset. The result goes to both the octave view and
	 * the pitch pipe.
	 */
	@Override
	public void noteUpdated() {
		boolean isLocked = lockButton.isChecked();
		tuner.setLockedToNote(isLocked, noteWheel.getNote());
		float f = tuner.getNoteFrequency(noteWheel.getNote(), (isLocked)?0:noteWheel.getCentsOff(), noteWheel.getOctave());
		octaveView.setOctave(noteWheel.getOctave());
		octaveView.setFrequency(f);
		pitchPipe.setFrequency(f);
		// The note is recorded only in pitch-pipe mode; it is saved in onPause and restored by
		// spinToNote.
		if (pitchButton.isChecked())
			lastSelectedNote = noteWheel.getNote();
	}

	/**
	 * Copies the octave view's value to the wheel first, so noteUpdated computes the frequency for
	 * the new octave.
	 */
	@Override
	public void octaveUpdated() {
		noteWheel.setOctave(octaveView.getOctave());
		noteUpdated();
	}
}
