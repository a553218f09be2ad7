package com.obrodex.cleartune;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/** The tests' microphone and speaker: a tone fed to the recorder, and what is played */
public class TestAudio
{
	static final int NOISE = -1;

	/** A sine, sawtooth or noise fed to AudioRecord, in frames of the given channel count */
	static class Tone implements ShadowAudioRecord.AudioRecordSource
	{
		/**
		 * Volatile because tests change it while the recorder thread reads.
		 */
		volatile double frequency;
		private final int waveform, rate, channels;
		/**
		 * The fixed seed gives the same noise on every run.
		 */
		private final Random random = new Random(7);
		private double phase;

		Tone(double frequency, int waveform, int rate, int channels)
		{
			this.frequency = frequency;
			this.waveform = waveform;
			this.rate = rate;
			this.channels = channels;
		}

		@Override
		public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking)
		{
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// size is in bytes, two per sample per channel; a partial frame is left unwritten even
			// though size is returned.
			for (int i = 0; i < size / (2 * channels); i++)
			{
				// A peak of 12000 stays below 32767; noise with σ 1/3 passes it only beyond 2.73,
				// past eight σ.
				double v = (waveform == NOISE) ? random.nextGaussian() / 3
						: (waveform == PitchPipe.SAWTOOTH) ? 2 * phase - 1 : Math.sin(2 * Math.PI * phase);
				for (int c = 0; c < channels; c++)
					buf.putShort((short) (v * 12000));
				// A frequency of 0 holds the phase at 0, which gives silence for a sine.
				phase = (phase + frequency / rate) % 1;
			}
			return size;
		}
	}

	/** Keeps what is written to an AudioTrack as shorts, taking as long as playing it would */
	@Implements(AudioTrack.class)
	public static class ShadowPlayedAudioTrack extends ShadowAudioTrack
	{
		/**
		 * 65536 shorts, about 1.5 s at 44100 Hz; after that nothing more is kept and count stops
		 * growing.
		 */
		static final short[] played = new short[1 << 16];
		static volatile int count;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
		{
			synchronized (played)
			{
				int n = Math.min(size, played.length - count);
				System.arraycopy(data, offset, played, count, n);
				count += n;
			}
			try
			{
				// Sleeps for the playing time, assuming mono at 44100 Hz: 5512 samples take 125
				// ms.
				Thread.sleep(size * 1000L / 44100);
			}
			catch (InterruptedException e)
			{
			}
			return size;
		}
	}
}
