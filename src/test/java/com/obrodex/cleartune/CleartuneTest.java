/*
 * Drives the main tuner activity under Robolectric, with a synthetic tone fed to AudioRecord, and
 * checks what the screen shows. It covers the note and frequency readout, the needle, the in-tune
 * indicator, the locked and pitch-pipe modes, the status bar after settings change, menu
 * navigation, and the mode and note kept across a restart. Each test writes preferences, calls
 * start(), and reads views or private fields through ReflectionHelpers. Readings arrive
 * asynchronously, so assertions wait in until(), which alternates real sleeps with idling the main
 * looper. setUp clears the static managers and tearDown pauses the controller and clears the
 * source, so tests do not share state.
 */
package com.obrodex.cleartune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrodex.cleartune.TestAudio.ShadowPlayedAudioTrack;
import com.obrodex.cleartune.TestAudio.Tone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The main screen, started as the launcher starts it */
@RunWith(RobolectricTestRunner.class)
public class CleartuneTest
{
	/**
	 * Default preferences of the test application; tests write them before start() or while paused
	 * so the activity picks them up.
	 */
	private SharedPreferences prefs;
	/**
	 * Reassigned by every start(); tearDown pauses whichever controller was built last.
	 */
	private ActivityController<Cleartune> controller;
	private Cleartune activity;

	@Before
	public void setUp()
	{
		// The activity caches its temperament and notation managers in static fields, so they are
		// nulled here to make each test load them anew.
		ReflectionHelpers.setStaticField(Cleartune.class, "temperamentManager", null);
		ReflectionHelpers.setStaticField(Cleartune.class, "notationManager", null);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		controller.pause();
		ShadowAudioRecord.clearSource();
	}

	private void start()
	{
		// setup() takes the activity through create, start and resume, so the tuner or pitch pipe
		// is running when start() returns.
		controller = Robolectric.buildActivity(Cleartune.class).setup();
		activity = controller.get();
	}

	/**
	 * The unchecked cast lets the caller choose the view type by assignment or by an explicit type
	 * argument such as this.<TextView>view(id).
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id)
	{
		return (T) activity.findViewById(id);
	}

	private String text(int id)
	{
		return this.<TextView>view(id).getText().toString();
	}

	/** Lets the main looper and its clock run until the condition holds */
	private static void until(BooleanSupplier condition) throws InterruptedException
	{
		// Each pass sleeps 10 ms of real time so background threads can post results, then runs
		// main-looper tasks due in the next 40 ms of the shadow clock. After 500 passes the
		// assertion fails with "timed out".
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
	}

	private float needle()
	{
		// The needle view's private value field holds the cents it currently draws.
		return ReflectionHelpers.getField(view(R.id.needleview), "value");
	}

	/** Taps the wheel 30 degrees right of its top: the next note */
	private void tapNextNote()
	{
		NoteWheel wheel = view(R.id.notewheel);
		float h = wheel.getHeight();
		long now = SystemClock.uptimeMillis();
		// Down and up land on the same point 50 ms apart, so the wheel sees a tap rather than a
		// drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2 + h / 2, 0.2f * h, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2 + h / 2, 0.2f * h, 0));
	}

	@Test
	public void tunerShowsNoteNeedleIndicatorAndHud() throws Exception
	{
		// undamped, the needle shows each reading as it is, past the +-23 its animation keeps to
		prefs.edit().putBoolean("hud_enabled", true).putInt("needle_damping", 0).commit();
		// A 440 Hz sine at 44100 Hz, mono, which reads as A4 at the default calibration.
		Tone tone = new Tone(440, PitchPipe.SINE, 44100, 1);
		ShadowAudioRecord.setSource(tone);
		start();
		ImageView indicator = view(R.id.indicator);
		until(() -> text(R.id.hud_note).equals("A4"));
		assertEquals("440.0Hz", text(R.id.hud_freq));
		assertEquals(View.VISIBLE, view(R.id.hud_note).getVisibility());
		// A needle within 1 cent of zero and a selected indicator together mean in tune; note
		// index 0 on the wheel is A.
		assertEquals(0, needle(), 1);
		assertTrue(indicator.isSelected());
		assertEquals(0, this.<NoteWheel>view(R.id.notewheel).getNote());

		// 440·2^(30/1200) ≈ 448.0 Hz is 30 cents sharp. With damping 0 the needle reaches 30 and
		// the indicator turns off.
		tone.frequency = 440 * Math.pow(2, 30 / 1200.0);
		until(() -> needle() > 29);
		assertEquals(30, needle(), 1);
		assertFalse(indicator.isSelected());

		// silence
		ShadowAudioRecord.setSource(new Tone(0, PitchPipe.SINE, 44100, 1));
		BitmapDrawable needle = ReflectionHelpers.getField(view(R.id.needleview), "needle");
		// Under silence the test waits for the needle bitmap to fade below alpha 100 with the
		// indicator fading in step, while the HUD keeps the last note.
		until(() -> needle.getAlpha() < 100 && indicator.getDrawable().getAlpha() == needle.getAlpha());
		assertEquals("A4", text(R.id.hud_note));
	}

	@Test
	public void lockedTunerMeasuresAgainstTheWheelsNote() throws Exception
	{
		ShadowAudioRecord.setSource(new Tone(440, PitchPipe.SINE, 44100, 1));
		start();
		ToggleButton lock = view(R.id.lockButton);
		lock.setChecked(true);
		// With lock on, tapping selects note 1 as the reference. The tuner then measures 440 Hz
		// against that higher note, so the needle goes below -20.
		tapNextNote();
		NoteWheel wheel = view(R.id.notewheel);
		until(() -> wheel.getNote() == 1 && wheel.getCentsOff() == 0);
		until(() -> needle() < -20);
		assertEquals(1, wheel.getNote());
	}

	@Test
	public void pitchPipePlaysTheChosenNoteAndOctave() throws Exception
	{
		// Calibration 442 Hz, temperament id 1 and the square wave; the expected pitch below uses
		// this temperament's -3.9 cent offset.
		prefs.edit().putFloat("calibration_frequency", 442).putInt("temperament_id", 1).putInt("waveform", PitchPipe.SQUARE).commit();
		start();
		this.<ToggleButton>view(R.id.pitchButton).setChecked(true);
		OctaveView octaves = view(R.id.octaveView);
		// In pitch-pipe mode the needle hides and the octave selector shows.
		assertEquals(View.INVISIBLE, view(R.id.needleview).getVisibility());
		assertEquals(View.VISIBLE, octaves.getVisibility());

		tapNextNote();
		NoteWheel wheel = view(R.id.notewheel);
		until(() -> wheel.getNote() == 1 && wheel.getCentsOff() == 0);
		long now = SystemClock.uptimeMillis();
		// A touch at 35% of the octave view's width selects the octave. The expected pitch is
		// 442·2^(96.1/1200)/2 ≈ 233.6 Hz.
		octaves.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, octaves.getWidth() * 0.35f, octaves.getHeight() / 2, 0));
		// B-flat 3, Pythagorean (-3.9 cents) at A4 = 442 Hz
		double expected = 442 * Math.pow(2, (100 - 3.9) / 1200) / 2;
		assertEquals(expected, (float) ReflectionHelpers.getField(octaves, "mFreq"), 0.01);

		// The shadow's count is static, so it is reset before power-on to measure only this
		// playback.
		ShadowPlayedAudioTrack.count = 0;
		this.<ToggleButton>view(R.id.powerButton).setChecked(true);
		// The test waits for more than three 5512-sample buffers. It then skips the first, priming
		// buffer and measures the rest by zero crossings to within 0.1 Hz.
		until(() -> ShadowPlayedAudioTrack.count > 5512 * 3);
		this.<ToggleButton>view(R.id.powerButton).setChecked(false);
		int played = ShadowPlayedAudioTrack.count;
		assertEquals(expected, NativeTest.playedFrequency(Arrays.copyOfRange(ShadowPlayedAudioTrack.played, 5512, played)), 0.1);
		// After 300 ms with power off, the count must not have moved, so no samples were written
		// after stopping.
		Thread.sleep(300);
		assertEquals(played, ShadowPlayedAudioTrack.count);
	}

	@Test
	public void settingsTakeEffectOnResume() throws Exception
	{
		start();
		// Preferences change while paused, so only the resume path can apply them; the block
		// further down checks changes made while the screen shows.
		controller.pause();
		prefs.edit().putInt("transposition", 2).putFloat("calibration_frequency", 442).putInt("temperament_id", 4)
				.putInt("temperament_root", 7).putInt("notation_id", 2).putInt("needle_damping", 0)
				.putBoolean("sampling_rate_override", true).commit();
		controller.resume();
		// Transposition 2 shows as ↕D. Temperament 4 with root 7 shows as Werckmeister III (G).
		assertEquals("\u2195D   A4=442.0Hz   Werckmeister III (G)", text(R.id.statusBar));
		// Notation id 2 names note index 2 "H".
		assertEquals("H", ((String[]) ReflectionHelpers.getField(view(R.id.notewheel), "note_names"))[2]);
		Tuner tuner = ReflectionHelpers.getField(activity, "tuner");
		// rooted on G, A takes the offset written for D
		assertEquals(442 * Math.pow(2, -7.8 / 1200), tuner.getBaseNoteFrequencies()[0], 0.001);
		// With sampling_rate_override set, the tuner is built at 48000 Hz.
		assertEquals(48000, (int) ReflectionHelpers.getField(tuner, "samplingRate"));
		assertFalse(ReflectionHelpers.getField(view(R.id.needleview), "animationEnabled"));
		assertEquals(View.INVISIBLE, view(R.id.hud_note).getVisibility());

		// and while it shows
		prefs.edit().putInt("temperament_id", 0).putBoolean("hud_enabled", true).commit();
		// The status bar and HUD update without another pause and resume.
		assertEquals("\u2195D   A4=442.0Hz   Equal", text(R.id.statusBar));
		assertEquals(View.VISIBLE, view(R.id.hud_note).getVisibility());
	}

	@Test
	public void menuAndInfoButtonOpenSettingsAndInfo()
	{
		start();
		// Each getNextStartedActivity call consumes one intent, so every check sees only the
		// latest click.
		shadowOf(activity).clickMenuItem(0);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		View info = view(R.id.infoButton);
		// The info button must be laid out with nonzero width inside the window's width, and
		// clicking it opens Preferences.
		assertTrue(info.getWidth() > 0 && info.getRight() <= activity.getWindow().getDecorView().getWidth());
		info.performClick();
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void modeAndLastPitchPipeNoteSurviveARestart() throws Exception
	{
		start();
		this.<ToggleButton>view(R.id.pitchButton).setChecked(true);
		tapNextNote();
		until(() -> this.<NoteWheel>view(R.id.notewheel).getNote() == 1);
		// A full pause, stop and destroy must have stored the mode as "pitchpipe" and the last
		// note as 1.
		controller.pause().stop().destroy();
		assertEquals("pitchpipe", prefs.getString("default_mode", null));
		assertEquals(1, prefs.getInt("last_selected_note", 0));

		start();
		assertTrue(this.<ToggleButton>view(R.id.pitchButton).isChecked());
		NoteWheel wheel = view(R.id.notewheel);
		// The rebuilt activity restores pitch-pipe mode and settles the wheel on note 1.
		until(() -> wheel.getNote() == 1 && wheel.getCentsOff() == 0);
		// Pausing again must store note 1 again rather than 0. Resuming afterwards leaves a
		// resumed controller for tearDown to pause.
		controller.pause();
		assertEquals(1, prefs.getInt("last_selected_note", 0));
		controller.resume();
	}
}
