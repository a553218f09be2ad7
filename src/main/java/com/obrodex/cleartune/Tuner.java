/*
 * Estimates the pitch of microphone input on a background thread and reports it to a delegate.
 * Twelve reference frequencies are computed in Java from a calibration pitch and per-note cent
 * offsets. run() opens an AudioRecord at the first workable sample rate, allocates a native
 * instance and feeds it fixed-size PCM blocks until stop() clears the running flag. The damping,
 * note-lock and frequency setters update Java fields and, when a native instance exists, push the
 * change to it under the same lock used for allocation, pushing and freeing.
 */
package com.obrodex.cleartune;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class Tuner implements Runnable
{
	public static final int		SAMPLING_RATE_AUTOMATIC		= -1;
	public static final int		ERROR_NO_SUPPORTED_SAMPLE_RATES	= 1;

	private static final String	TAG							= "Cleartune";
	/**
	 * Candidate rates, highest first; run() tries them from a starting index onward and keeps the
	 * first one the device accepts.
	 */
	private static final int[]	sampleRates					= { 48000, 44100, 22050, 11025, 8000 };

	/**
	 * Damping value passed to native code, derived from the level given to setNeedleDamping.
	 */
	private int					needleDamping;

	private Thread				thread;
	/**
	 * Cent offsets from equal temperament for each of the twelve notes, already rotated to the
	 * root note.
	 */
	private float[]				offsets;
	private float[]				noteFrequencies;
	private float[]				noteFrequencyLogs;
	private float				calibrationFrequency;
	private int					lockedNote					= 0;
	private boolean				lockedToNote				= false;
	private int					samplingRate				= SAMPLING_RATE_AUTOMATIC;
	private TunerDelegate		delegate;
	private volatile boolean	running						= false;
	// handle of the native tuner instance, 0 when none is allocated
	private int					nativeInstance				= 0;

	/**
	 * The native methods below need this library loaded before any Tuner is used.
	 */
	static
	{
		System.loadLibrary("cleartune");
	}

	public interface TunerDelegate
	{
		void updatedFrequencyData(int note, int octave, float noteFrequency,
				float centsOff, float currentFrequency, float confidence);

		void notifyError(int code);

		void notifyContingencySampleRate(int rate);
	}

	public Tuner(TunerDelegate delegate)
	{
		offsets = new float[12];
		noteFrequencies = new float[12];
		noteFrequencyLogs = new float[12];
		this.delegate = delegate;
		// Note index 0 is pinned to this pitch; the offsets start at zero, so the first table is
		// plain equal temperament from 440 Hz.
		calibrationFrequency = 440f;
		setNeedleDamping(1);
		recalcNoteFrequencies();
	}

	public void setSamplingRate(int rate)
	{
		this.samplingRate = rate;
	}

	public float getNoteFrequency(int note, float fraction, int octave)
	{
		// Table values sit in octave 4 and each octave step doubles or halves them; fraction is in
		// cents, so note 0 at octave 5 with fraction 0 gives 880 Hz from an unshifted 440 Hz
		// table.
		float freq = noteFrequencies[note];
		while (octave > 4)
		{
			freq *= 2;
			octave--;
		}
		while (octave < 4)
		{
			freq /= 2;
			octave++;
		}
		return (float) (freq * Math.pow(Math.pow(2, 1d / 1200d), fraction));
	}

	public synchronized void setNeedleDamping(int level)
	{
		// Levels 0 and 1 map to 0 and 6; any other level, negative ones included, gives 12.
		if (level == 0)
		{
			needleDamping = 0;
		}
		else if (level == 1)
		{
			needleDamping = 6;
		}
		else
		{
			needleDamping = 12;
		}
		if (nativeInstance != 0)
		{
			nativeSetNeedleDamping(nativeInstance, needleDamping);
		}
	}

	public synchronized void setLockedToNote(boolean locked, int note)
	{
		// The native call is skipped when neither value changed.
		if ((lockedToNote != locked) || (lockedNote != note))
		{
			lockedToNote = locked;
			lockedNote = note;
			if (nativeInstance != 0)
			{
				nativeSetLockedToNote(nativeInstance, locked, note);
			}
		}
	}

	public float[] getBaseNoteFrequencies()
	{
		return noteFrequencies;
	}

	private void recalcNoteFrequencies()
	{
		// Each note sits i hundred cents above the calibration pitch plus its offset: with
		// calibration 440 and zero offset, i=3 gives 440*2^(300/1200), about 523.25 Hz.
		for (int i = 0; i < 12; i++)
		{
			// equal temperament shifted by the temperament's cent offsets
			noteFrequencies[i] = (float) (calibrationFrequency * Math.pow(
					Math.pow(2, 1d / 1200d), (i * 100) + offsets[i]));
			// Natural logs are precomputed and sent to the native instance along with the
			// frequencies.
			noteFrequencyLogs[i] = (float) Math.log(noteFrequencies[i]);

		}
		// Callers hold the lock or run in the constructor, so this native call cannot overlap the
		// instance being freed.
		if (nativeInstance != 0)
		{
			nativeUpdateNoteFrequencies(nativeInstance, noteFrequencies,
					noteFrequencyLogs);
		}
	}

	public synchronized void setCalibration(float frequency)
	{
		calibrationFrequency = frequency;
		recalcNoteFrequencies();
	}

	/**
	 * Sets temperament of tuner.
	 * 
	 * @param offsets_
	 *            offset in cents from equal temperament.
	 */
	public synchronized void setTemperament(float[] offsets_, int rootNote)
	{
		boolean anyChange = false;
		for (int n = 0; n < 12; n++)
		{
			// offsets_ is indexed from the root note: with rootNote 3, note 3 takes offsets_[0]
			// and note 1 takes offsets_[10] after wrapping by 12.
			int off = n - rootNote;
			if (off < 0)
			{
				off += 12;
			}
			float newValue = offsets_[off];
			if (offsets[n] != newValue)
			{
				offsets[n] = newValue;
				anyChange = true;
			}
		}
		// Recomputing only on change avoids resending an identical table to native code.
		if (anyChange)
		{
			recalcNoteFrequencies();
		}
	}

	public void stop()
	{
		if (running)
		{
			// Clearing the volatile flag ends the read loop after its current block; the join is
			// retried after interrupts so stop returns only once the thread has finished and
			// released its resources.
			running = false;
			boolean looping = true;
			while (looping)
			{
				try
				{
					thread.join();
					looping = false;
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	public void start()
	{
		if (running == false)
		{
			// A new thread is made for each start because a Thread cannot be restarted; running is
			// set before start so the loop condition holds and an immediate stop sees it.
			thread = new Thread(this);
			thread.setName("Tuner");
			thread.setPriority(Thread.MAX_PRIORITY);
			running = true;
			thread.start();
		}
	}

	/**
	 * Forwards to the delegate while holding the tuner's lock.
	 */
	private synchronized void updatedFrequencyData(int note, int octave,
			float noteFrequency, float centsOff, float currentFrequency, float confidence)
	{
		delegate.updatedFrequencyData(note, octave, noteFrequency, centsOff,
				currentFrequency, confidence);
	}

	@Override
	public void run()
	{
		AudioRecord rec = null;

		// Specs
		int sampleRate = 44100;
		int packetSize = 2;
		int oversample = 1;
		int fftSize = 4096;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int device = MediaRecorder.AudioSource.DEFAULT;

		// Setup preferential sample rate
		String deviceName = Build.DEVICE;
		Log.d(TAG, "Device: " + deviceName);
		// Index into sampleRates where the search begins: 1 (44100 Hz) by default, changed for
		// some device names, and overridden below by an explicitly set rate.
		int INITIAL_PREFERENCE = 1;
		if (deviceName.equals("dream"))
		{
			INITIAL_PREFERENCE = 2;
		}
		else if (deviceName.equals("streak"))
		{
			INITIAL_PREFERENCE = 0;
		}
		// Some device names switch to another audio source or to stereo input.
		if (deviceName.equals("olympus"))
		{
			device = MediaRecorder.AudioSource.CAMCORDER;
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		if (deviceName.startsWith("cdma_spyder"))
		{
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}

		if (samplingRate != SAMPLING_RATE_AUTOMATIC)
		{
			// A rate not in the list leaves the device-based start index in place.
			for (int i = 0; i < sampleRates.length; i++)
			{
				if (sampleRates[i] == samplingRate)
				{
					INITIAL_PREFERENCE = i;
				}
			}
		}

		// Create a new AudioRecord object to record the audio.
		for (int oi = INITIAL_PREFERENCE; oi < sampleRates.length; oi++)
		{
			int sampleRate_ = sampleRates[oi];
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRate_,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT);

			if (minBufferSize != AudioRecord.ERROR_BAD_VALUE)
			{
				sampleRate = sampleRate_;

				// At least 81920 bytes, or the platform minimum if larger, so the recorder buffer
				// holds ten 8192-byte blocks at 44100 Hz mono.
				int bufferSize = 8192 * 10;
				if (bufferSize < minBufferSize)
				{
					bufferSize = minBufferSize;
				}
				try
				{
					rec = new AudioRecord(device, sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				}
				catch (IllegalArgumentException e)
				{
					// the preferred source may be unavailable, fall back to
					// the default source
					Log
						.d(TAG, "Default mic " + device + " unavailable, using device mic");
					rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
						sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				}
				Log.d(TAG, "Input enabled: sampleRate=" + sampleRate
						+ " bufSize=" + bufferSize);
				// Only the first accepted rate is used; later entries serve as fallbacks.
				break;
			}
		}

		if (rec == null)
		{
			Log.d(TAG, "No supported sample rates!");
			delegate.notifyError(Tuner.ERROR_NO_SUPPORTED_SAMPLE_RATES);
			return;
		}

		// Be quiet if the fallthrough rate wasn't selected.
		if (sampleRate < 44100)
		{
			delegate.notifyContingencySampleRate(sampleRate);
		}

		// Lower rates read fewer bytes per block: half at 22050 Hz and a quarter at 11025 Hz.
		if (sampleRate == 22050 && oversample == 1)
		{
			oversample = 2;
		}
		else if (sampleRate == 11025 && oversample == 1)
		{
			oversample = 4;
		}

		if (channelConfig == AudioFormat.CHANNEL_IN_STEREO)
		{
			// Two 16-bit channels make four bytes per frame.
			packetSize = 4;
		}

		Log.d(TAG, "Recording at " + sampleRate + " source:"
				+ rec.getAudioSource() + " channels:"
				+ rec.getChannelConfiguration());

		// Bytes per block: 4096*2/1 = 8192 at 44100 Hz mono, 4096 at 22050 Hz mono, 16384 at 48000
		// Hz stereo.
		int bufferSize = fftSize * packetSize / oversample;
		synchronized (this)
		{
			// Allocating under the lock means setters see either 0 or a ready handle.
			nativeInstance = nativeAllocNativeInstance(noteFrequencies,
					noteFrequencyLogs);
		}
		if (nativeInstance == 0)
		{
			rec.release();
			throw new RuntimeException("Could not initialize native code");
		}
		// Settings made before the thread started are replayed to the new instance.
		nativeSetNeedleDamping(nativeInstance, needleDamping);
		nativeSetSampleRate(nativeInstance, sampleRate);
		nativeSetStereo(nativeInstance,
				channelConfig == AudioFormat.CHANNEL_IN_STEREO);
		nativeSetLockedToNote(nativeInstance, lockedToNote, lockedNote);
		try
		{
			ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);
			rec.startRecording();
			while (running)
			{
				int count = 0;
				while (count < bufferSize)
				{
					// Reading into a slice from the current position appends partial reads until
					// the block is full.
					buf.position(count);
					int got = rec.read(buf.slice(), bufferSize - count);
					if (got < 0)
					{
						throw new IllegalStateException("Recording failed: " + got);
					}
					count += got;
				}
				synchronized (this)
				{
					// Holding the lock keeps setters from changing native state during a push.
					nativePushAudioData(nativeInstance, buf);
				}
				// clear resets the position to 0 for the next block.
				buf.clear();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Tuner crashed", e);
		}
		finally
		{
			// The recorder and native instance are released after both a normal stop and a
			// failure; the handle is reset to 0 so later setters skip native calls.
			if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			{
				rec.stop();
			}
			rec.release();
			rec = null;
			synchronized (this)
			{
				nativeFreeNativeInstance(nativeInstance);
				nativeInstance = 0;
			}
		}
	}

	private native int nativeAllocNativeInstance(float[] noteFrequencies,
			float[] noteFrequencyLogs);

	private native void nativeFreeNativeInstance(int instance);

	private native boolean nativePushAudioData(int instance, ByteBuffer buf);

	private native void nativeSetNeedleDamping(int instance, int needleDamping);

	private native void nativeSetSampleRate(int instance, int sampleRate);

	private native void nativeSetStereo(int instance, boolean stereo);

	private native void nativeSetLockedToNote(int instance, boolean locked,
			int noteIndex);

	private native void nativeUpdateNoteFrequencies(int instance,
			float[] noteFrequencies, float[] noteFrequencyLogs);

	private static final char[]	HEX_CHARS	= { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'			};

	/**
	 * Formats len bytes starting at off as two-digit uppercase hex separated by spaces, so {0x1F,
	 * 0x02} gives "1F 02"; a null array returns null.
	 */
	public static final String toHexString(byte[] ab, int off, int len)
	{
		String result = null;

		if (ab != null)
		{
			StringBuilder sb = new StringBuilder(len * 3 - 1);
			for (int i = 0; i < len; i++)
			{
				if (i > 0)
				{
					sb.append(' ');
				}
				byte b = ab[i + off];
				// The high four bits pick the first digit and the low four bits the second.
				sb.append(HEX_CHARS[(b & 240) >>> 4]);
				sb.append(HEX_CHARS[b & 15]);
			}
			result = sb.toString();
		}

		return result;
	}
}
