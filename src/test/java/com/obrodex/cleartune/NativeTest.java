/*
 * Exercises Tuner and PitchPipe directly, with no activity. Readings records every delegate
 * callback. read() feeds a Tone through ShadowAudioRecord and waits for a given number of new
 * readings, and assertReading checks note, octave, cents and confidence against the tone's
 * frequency. The pitch-pipe tests reset the static ShadowPlayedAudioTrack counter, start the pipe,
 * wait on the count, and analyse the captured samples with playedFrequency, which CleartuneTest
 * reuses. tearDown stops the tuner and clears the audio source.
 */
package com.obrodex.cleartune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.obrodex.cleartune.TestAudio.ShadowPlayedAudioTrack;
import com.obrodex.cleartune.TestAudio.Tone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The native tuner and pitch pipe, through Tuner's and PitchPipe's own run loops */
@RunWith(RobolectricTestRunner.class)
public class NativeTest
{
	/** Each reading: note, octave, note frequency, cents off, frequency, confidence */
	static class Readings implements Tuner.TunerDelegate, PitchPipe.PitchPipeDelegate
	{
		/**
		 * Appended on the tuner's thread and read on the test thread, hence the synchronized
		 * accessors; readingsOnTheWay walks it directly only after stopping the tuner.
		 */
		final List<float[]> list = new ArrayList<float[]>();

		public synchronized void updatedFrequencyData(int note, int octave, float noteFrequency,
				float centsOff, float frequency, float confidence)
		{
			list.add(new float[] { note, octave, noteFrequency, centsOff, frequency, confidence });
		}

		synchronized int size()
		{
			return list.size();
		}

		synchronized float[] last()
		{
			// Needs at least one reading; read() returns only after new ones arrive.
			return list.get(list.size() - 1);
		}

		public void notifyError(int code)
		{
		}

		public void notifyContingencySampleRate(int rate)
		{
		}

		public void pitchPipeError(int error)
		{
		}
	}

	private final Readings readings = new Readings();
	/**
	 * JUnit makes a new instance per test, so each test gets its own tuner and readings.
	 */
	private final Tuner tuner = new Tuner(readings);

	@After
	public void tearDown()
	{
		tuner.stop();
		ShadowAudioRecord.clearSource();
	}

	/** Runs the tuner on the tone until it has given this many more readings */
	private float[] read(Tone tone, int count) throws InterruptedException
	{
		ShadowAudioRecord.setSource(tone);
		// The wait counts from the current size, so readings from an earlier read() on the same
		// tuner do not satisfy it.
		int start = readings.size();
		tuner.start();
		while (readings.size() < start + count)
			Thread.sleep(5);
		return readings.last();
	}

	private float[] read(double frequency) throws InterruptedException
	{
		// Waits for two new readings of a mono 44100 Hz sine and returns the later one.
		return read(new Tone(frequency, PitchPipe.SINE, 44100, 1), 2);
	}

	private static void assertReading(float[] r, int note, int octave, double frequency)
	{
		assertEquals(note, (int) r[0]);
		assertEquals(octave, (int) r[1]);
		// r[3] must match 1200·log2(frequency / r[2]) and r[4] must lie within 1 cent of the tone.
		// For 452 Hz that is about +46.6 cents from A4.
		assertEquals(1200 * Math.log(frequency / r[2]) / Math.log(2), r[3], 1);
		assertEquals(0, 1200 * Math.log(r[4] / frequency) / Math.log(2), 1);
		assertTrue("confidence " + r[5], r[5] > 200);
	}

	@Test
	public void sinesReadAtTheirNoteWithinOneCent() throws Exception
	{
		assertReading(read(440), 0, 4, 440);
		// Octaves count from A, so 261.63 Hz, note 3 (C), reads octave 3, and 82.41 Hz, note 7
		// (E), reads octave 1.
		assertReading(read(261.63), 3, 3, 261.63);
		assertReading(read(82.41), 7, 1, 82.41);
		assertReading(read(1760), 0, 6, 1760);
		assertReading(read(452), 0, 4, 452);
	}

	@Test
	public void harmonicRichToneReadsAtItsFundamental() throws Exception
	{
		// A sawtooth is rich in harmonics but must still read at its fundamental rather than an
		// overtone.
		assertReading(read(new Tone(220, PitchPipe.SAWTOOTH, 44100, 1), 2), 0, 3, 220);
	}

	@Test
	public void silenceAndNoiseAreNotConfident() throws Exception
	{
		// Silence gives one low-confidence reading. Seeded noise then gives five more, each below
		// 200.
		assertTrue(read(new Tone(0, PitchPipe.SINE, 44100, 1), 2)[5] < 200);
		for (int i = 0; i < 5; i++)
			assertTrue(read(new Tone(0, TestAudio.NOISE, 44100, 1), 1)[5] < 200);
	}

	@Test
	public void eachSampleRateAndStereoFramesRead() throws Exception
	{
		// The tone is generated at the same rate the tuner is set to. The tuner is stopped before
		// the next rate is set.
		for (int rate : new int[] { 48000, 22050, 11025, 8000 })
		{
			tuner.setSamplingRate(rate);
			assertReading(read(new Tone(440, PitchPipe.SINE, rate, 1), 2), 0, 4, 440);
			tuner.stop();
		}
		// With this device name and automatic rate, the tone is fed as stereo frames at 44100 Hz
		// and must still read A4.
		ShadowBuild.setDevice("cdma_spyder");
		tuner.setSamplingRate(Tuner.SAMPLING_RATE_AUTOMATIC);
		assertReading(read(new Tone(440, PitchPipe.SINE, 44100, 2), 2), 0, 4, 440);
	}

	@Test
	public void aFailingRecorderEndsTheTunerSoStopReturns() throws Exception
	{
		final CountDownLatch reading = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking)
			{
				// The latch releases on the first read, so stop() runs only once the run loop is
				// reading.
				reading.countDown();
				// a millisecond a read keeps a loop that ignores the error from ending by int overflow
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
				}
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		tuner.start();
		reading.await();
		// stop() runs on its own thread so that a hang shows as a failed join after 5 s rather
		// than blocking the test.
		Thread stopping = new Thread(new Runnable()
		{
			public void run()
			{
				tuner.stop();
			}
		});
		stopping.start();
		stopping.join(5000);
		assertFalse("stop() still waits for the tuner", stopping.isAlive());
	}

	@Test
	public void lockMeasuresAgainstTheLockedNote() throws Exception
	{
		// Locked to note 3, 440 Hz reads as note 3 in octave 4, 300 cents below it.
		tuner.setLockedToNote(true, 3);
		float[] r = read(440);
		assertEquals(3, (int) r[0]);
		assertEquals(4, (int) r[1]);
		assertEquals(-300, r[3], 1);
	}

	@Test
	public void temperamentAndCalibrationMoveTheReading() throws Exception
	{
		tuner.setCalibration(442);
		// 1200·log2(440/442) ≈ -7.85 cents.
		assertEquals(-7.85, read(440)[3], 1);
		tuner.setCalibration(440);
		float[] pythagorean = { 5.9f, -3.9f, 9.8f, 0, 13.7f, 3.9f, -5.9f, 7.8f, -2, 11.7f, 2, 15.6f };
		tuner.setTemperament(pythagorean, 0);
		// Raising A's note frequency by its 5.9-cent offset makes 440 Hz read -5.9.
		assertEquals(-5.9, read(440)[3], 1);
		// rooted on D, A takes the offset written for G
		tuner.setTemperament(pythagorean, 2);
		assertEquals(-2, read(440)[3], 0.5);
	}

	/** How many readings fall between the two notes after the tone steps from 440 Hz to 445 Hz */
	private int readingsOnTheWay(int level) throws Exception
	{
		// The tone steps from 440 Hz to 445 Hz. Only readings after the step count, and readings
		// between 1 and 18.5 cents are still on their way.
		tuner.setNeedleDamping(level);
		Tone tone = new Tone(440, PitchPipe.SINE, 44100, 1);
		read(tone, 2);
		tone.frequency = 445;
		int start = readings.size(), between = 0;
		read(tone, 20);
		tuner.stop();
		for (float[] r : readings.list.subList(start, readings.size()))
			if (r[3] > 1 && r[3] < 18.5)
				between++;
		// The final reading must settle at 1200·log2(445/440) ≈ 19.56 cents.
		assertEquals(19.56, readings.last()[3], 1);
		return between;
	}

	@Test
	public void needleDampingSmoothsMoreAtHigherLevels() throws Exception
	{
		int none = readingsOnTheWay(0), medium = readingsOnTheWay(1), high = readingsOnTheWay(2);
		// Undamped gives at most one in-between reading, and each higher level gives more.
		assertTrue(none + " " + medium + " " + high, none <= 1 && medium > none + 1 && high > medium);
	}

	/** Frequency of the played samples from their rising zero crossings */
	static double playedFrequency(short[] s)
	{
		// first stays -1 until the first rising crossing is found.
		double first = -1, last = 0;
		int crossings = 0;
		for (int i = 0; i + 1 < s.length; i++)
		{
			if (s[i] < 0 && s[i + 1] >= 0)
			{
				// Linear interpolation places the crossing inside the sample step. For -100 then
				// 300, it lands at i + 0.25.
				last = i + (double) -s[i] / (s[i + 1] - s[i]);
				if (first < 0)
					first = last;
				crossings++;
			}
		}
		// crossings-1 whole periods span last-first samples at 44100 Hz. For example, 11 crossings
		// spread over 1000 samples give 441 Hz.
		return (crossings - 1) * 44100 / (last - first);
	}

	private short[] play(PitchPipe pipe, int buffers) throws InterruptedException
	{
		// Resetting the count makes played fill from index 0 for this run.
		ShadowPlayedAudioTrack.count = 0;
		pipe.start();
		// The wait adds one buffer for the priming silence that is cut off below.
		while (ShadowPlayedAudioTrack.count < 5512 * (buffers + 1))
			Thread.sleep(5);
		pipe.stop();
		// the first buffer is the silence that primes the track
		return Arrays.copyOfRange(ShadowPlayedAudioTrack.played, 5512, ShadowPlayedAudioTrack.count);
	}

	@Test
	public void pitchPipePlaysEachWaveformAtItsFrequency() throws Exception
	{
		PitchPipe pipe = new PitchPipe(readings);
		for (int w : new int[] { PitchPipe.SINE, PitchPipe.TRIANGLE, PitchPipe.SQUARE, PitchPipe.SAWTOOTH })
		{
			pipe.setWaveform(w);
			// Each waveform plays at 261.63 Hz plus 100 times its constant and must measure within
			// 0.1 Hz.
			pipe.setFrequency(261.63f + 100 * w);
			assertEquals(261.63 + 100 * w, playedFrequency(play(pipe, 2)), 0.1);
		}
	}

	@Test
	public void pitchPipePhaseContinuesAcrossBuffersAndFrequencyChanges() throws Exception
	{
		PitchPipe pipe = new PitchPipe(readings);
		pipe.setFrequency(440);
		ShadowPlayedAudioTrack.count = 0;
		pipe.start();
		// The pipe plays three buffers at 440 Hz before switching to 660 Hz, so the captured
		// samples straddle the change.
		while (ShadowPlayedAudioTrack.count < 5512 * 3)
			Thread.sleep(5);
		pipe.setFrequency(660);
		short[] s = play(pipe, 0);
		int steepest = 0;
		for (int i = 0; i + 1 < s.length; i++)
			steepest = Math.max(steepest, Math.abs(s[i + 1] - s[i]));
		// A sine of peak 26000 at 660 Hz moves at most 26000·2π·660/44100 ≈ 2445 per sample. A
		// phase reset would jump further.
		assertTrue("jump of " + steepest, steepest <= 26000 * 2 * Math.PI * 660 / 44100 + 2);
	}
}
