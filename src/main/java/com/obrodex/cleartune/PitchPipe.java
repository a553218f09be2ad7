package com.obrodex.cleartune;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * The pitch pipe, implemented in native code
 *
 */
public class PitchPipe implements Runnable {
	/** Sine waveform */
    public static final int SINE = 0;
    /** Triangle waveform */
    public static final int TRIANGLE = 1;
    /** Square waveform */
    public static final int SQUARE = 2;
    /** Sawtooth waveform */
    public static final int SAWTOOTH = 3;
    /** No supported sampling rate found */
    public static final int ERROR_NO_SUPPORTED_SAMPLE_RATES = 1;
    
    private static final String TAG = "Cleartune";
    
    /** Supported sampling rates, in descending order of preference */
    private static final int[] sampleRates = { 44100, 22050, 11025, 8000 };
    
    private Thread thread;
    private PitchPipeDelegate delegate;
    // these are evaluated only by the native code, however
    // we keep them here and pass them down to the native
    // methods after they've been set
    private int nativeInstance = 0; // 0 == null
    private int waveform;
    private float frequency;
    private volatile boolean running = false;
    
    static {
    	System.loadLibrary("cleartune");
    }
    
    public PitchPipe(PitchPipeDelegate delegate) {
    	this.delegate = delegate;
    	// defaults
    	frequency = 440;
    	waveform = SINE;
    }
    
    /**
     * Sets the pitch pipe's waveform type
     * @param w one of {@link #SINE}, {@link #SAWTOOTH}, 
     * {@link #SQUARE}, {@link #TRIANGLE}
     */
    public synchronized void setWaveform(int w) {
    	this.waveform = w;
    	// Before the peer exists, only the field is set; run() applies it once the peer is
    	// created.
    	if (nativeInstance != 0) {
        	this.nativeSetWaveform(nativeInstance, w);
    	}
    }
    
    /**
     * Sets the frequency of the pitch pipe in hz
     * @param f the frequency
     */
    public synchronized void setFrequency(float f) {
    	this.frequency = f;
    	if (nativeInstance != 0) {
    		this.nativeSetFrequency(nativeInstance, f);
    	}
    }
    
    /**
     * Stops the pitch pipe synchronously
     */
    public void stop() {
    	if(running) {
    		running = false;
    		boolean retry = true;
    		// Retries the join on interrupt, so stop() returns only after run() has exited and
    		// freed the native peer.
    		while(retry) {
    			try {
    				this.thread.join();
    				retry = false;
    			} catch (InterruptedException e) {}
    		}
    	}
    }
    
    /**
     * Starts the pitch pipe in a new thread
     */
    public void start() {
    	if (!running) {
    		thread = new Thread(this);
    		thread.setName("Pitch Pipe");
    		thread.setPriority(Thread.MAX_PRIORITY);
    		running = true;
    		thread.start();
    	}
    }

	/**
	 * Picks the first rate in sampleRates that yields an initialized track. The peer is created
	 * only after that, and it is always freed in the finally block.
	 */
	public void run() {
		AudioTrack track = null;
		int audioBufSize = 0, sampleRate=44100;
		for(int testRate: sampleRates) {
			audioBufSize = AudioTrack.getMinBufferSize(
					testRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT) * 2;
			Log.d(TAG, "Says bufsize "+audioBufSize);
			if (audioBufSize <=0) {
				Log.d(TAG, "Error "+audioBufSize+": sample rate "+testRate+" not supported");
				continue;
			}
			int targetBufSize;
			// (testRate/10)*2 is 100 ms of 16-bit mono in bytes. At 44100 that is 8820 bytes. If
			// the reported minimum is smaller, request 100 ms. Otherwise request testRate bytes,
			// which is half a second.
			if (audioBufSize < (testRate/10)*2) {
				targetBufSize = (testRate/10)*2;
			} else {
				targetBufSize = testRate;
			}
			Log.d(TAG, "Testing sample rate "+testRate+": targetBufSize="+targetBufSize);
			sampleRate = testRate;
			track = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					targetBufSize, AudioTrack.MODE_STREAM);
			if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
				// this phone doesn't really know what its minimum buffer size *is*
				Log.d(TAG, "Phone doesn't really know it's minimum buffer size - doubling");
				track.release();
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						audioBufSize*2, AudioTrack.MODE_STREAM);
				if(track.getState() == AudioTrack.STATE_UNINITIALIZED) {
					// still can't find a supported frequency, or something else is wrong
					track.release();
					track = null;
					continue;
				}
			}
			break;
		}
		if (track == null) {
			Log.d(TAG, "No supported sample rates!");
			delegate.pitchPipeError(ERROR_NO_SUPPORTED_SAMPLE_RATES);
			return;
		} else if (sampleRate != 44100) {
			// The delegate gets the fallback rate itself as the error value. Every rate in
			// sampleRates differs from ERROR_NO_SUPPORTED_SAMPLE_RATES, so the two cases stay
			// distinguishable.
			delegate.pitchPipeError(sampleRate);
		}
		Log.d(TAG, "Playing at "+sampleRate);
		// create our native peer
		synchronized(this) {
			this.nativeInstance = nativeAllocNativeInstance();
		}
		if (this.nativeInstance == 0) {
			// can't allocate native memory
			track.release();
			throw new RuntimeException("Could not initialize native code");
		}
		this.nativeSetSamplingRate(this.nativeInstance, sampleRate);
		// Applies any waveform or frequency set before the peer existed.
		this.nativeSetWaveform(this.nativeInstance, this.waveform);
		this.nativeSetFrequency(this.nativeInstance, this.frequency);
		try {
			// sampleRate/8 samples is 125 ms per write, e.g. 5512 samples at 44100.
			short[] buffer = new short[sampleRate/8];
            int bufSize = buffer.length;
			// Queues one buffer of zeros, which is silence, before play() so playback starts with
			// data ready.
			track.write(buffer, 0, bufSize);
			track.play();
			while(running) {
				nativePushAudioData(nativeInstance, buffer);
				// In MODE_STREAM this write blocks until the data is queued, which paces the loop
				// to the playback rate.
				track.write(buffer, 0, bufSize);
            }
			
			track.stop();
		} catch(Exception e) {
		    Log.d(TAG, "Pitch pipe crashed", e);
		} finally {
			Log.d(TAG, "Freeing native pitch pipe instance");
			// The exception may come before or after play(), so stop only if playing.
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				track.stop();
			}
			track.release();
			// Freed and zeroed under the lock, so setFrequency and setWaveform never pass a freed
			// peer to native code.
			synchronized(this) {
				nativeFreeNativeInstance(this.nativeInstance);
				this.nativeInstance = 0;
			}
		}
	}
	
	private native int nativeAllocNativeInstance();
	private native void nativeSetWaveform(int nativeInstance, int waveform);
	private native void nativeSetFrequency(int nativeInstance, float frequency);
	private native void nativeSetSamplingRate(int nativeInstance, int samplingRate);
	private native boolean nativePushAudioData(int nativeInstance, short[] buffer);
	private native void nativeFreeNativeInstance(int nativeInstance);
	
	public interface PitchPipeDelegate {
		public void pitchPipeError(int error);
	}
}
