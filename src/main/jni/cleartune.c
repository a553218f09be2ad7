/*
 * libcleartune: the native part of Cleartune.
 *
 * Tuner: detects the fundamental of each block of 16-bit PCM with the
 * normalized square difference function (McLeod), refines it on the peak of
 * the windowed spectrum, and reports the nearest note of the tuner's table.
 * PitchPipe: fills buffers with a sine, triangle, square or sawtooth tone.
 *
 * Instances are referred to from Java by small non-zero handles that index
 * the table below.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define MAX_INSTANCES	16
#define MAX_FRAMES		4096
#define SILENCE_RMS		1e-4
#define KEY_MAXIMUM		0.9f
#define MAX_CONFIDENCE	10000.0f
#define AMPLITUDE		26000.0

static void *instances[MAX_INSTANCES];
static pthread_mutex_t instancesLock = PTHREAD_MUTEX_INITIALIZER;

static jint addInstance(void *instance)
{
	jint handle = 0;
	int i;
	if (instance == NULL)
		return 0;
	pthread_mutex_lock(&instancesLock);
	for (i = 0; i < MAX_INSTANCES && handle == 0; i++)
	{
		if (instances[i] == NULL)
		{
			instances[i] = instance;
			handle = i + 1;
		}
	}
	pthread_mutex_unlock(&instancesLock);
	if (handle == 0)
		free(instance);
	return handle;
}

static void *getInstance(jint handle)
{
	return (handle > 0 && handle <= MAX_INSTANCES) ? instances[handle - 1] : NULL;
}

static void freeInstance(jint handle)
{
	pthread_mutex_lock(&instancesLock);
	if (handle > 0 && handle <= MAX_INSTANCES)
	{
		free(instances[handle - 1]);
		instances[handle - 1] = NULL;
	}
	pthread_mutex_unlock(&instancesLock);
}

/* ---------------------------------------------------------------- Tuner */

typedef struct
{
	float noteFrequencies[12];
	float noteFrequencyLogs[12];
	int sampleRate;
	int stereo;
	int needleDamping;
	int locked;
	int lockedNote;
	int lastNote;		/* note + 12 * octave of the last reading, -1 for none */
	double smoothedLog;	/* damped log of the frequency */
	float samples[MAX_FRAMES];
	float nsdf[MAX_FRAMES / 2];
	float windowed[MAX_FRAMES];
} Tuner;

static void setNoteFrequencies(JNIEnv *env, Tuner *t, jfloatArray freqs, jfloatArray logs)
{
	(*env)->GetFloatArrayRegion(env, freqs, 0, 12, t->noteFrequencies);
	(*env)->GetFloatArrayRegion(env, logs, 0, 12, t->noteFrequencyLogs);
}

/* Vertex of the parabola through y[p-1], y[p], y[p+1]: returns its position, sets its value */
static float parabolicPeak(const float *y, int p, float *value)
{
	float a = y[p - 1], b = y[p], c = y[p + 1];
	float d = a - 2 * b + c;
	float offset = (d != 0) ? 0.5f * (a - c) / d : 0;
	*value = b - 0.25f * (a - c) * offset;
	return p + offset;
}

/* Power of the (windowed) block x at w radians per sample */
static double power(const float *x, int n, double w)
{
	double re = 0, im = 0, pr = 1, pi = 0, c = cos(w), s = sin(w), t;
	int i;
	for (i = 0; i < n; i++)
	{
		re += x[i] * pr;
		im -= x[i] * pi;
		t = pr * c - pi * s;
		pi = pr * s + pi * c;
		pr = t;
	}
	return re * re + im * im;
}

/* Fundamental frequency of t->samples[0..n), 0 for silence or no pitch; sets its clarity (0..1) */
static double detectPitch(Tuner *t, int n, float *clarity)
{
	const float *x = t->samples;
	float *nsdf = t->nsdf;
	int maxLag = n / 2, tau, j, best = -1, count = 0;
	int peaks[MAX_FRAMES / 4 + 1];
	float highest = 0, value, period;
	double m = 0, lo, hi, a, b, pa, pb;
	const double golden = 0.6180339887;

	*clarity = 0;
	for (j = 0; j < n; j++)
		m += x[j] * x[j];
	if (n < 8 || m < n * SILENCE_RMS * SILENCE_RMS)
		return 0;
	m *= 2;
	for (tau = 0; tau < maxLag; tau++)
	{
		float r = 0;
		if (tau > 0)
			m -= x[tau - 1] * x[tau - 1] + x[n - tau] * x[n - tau];
		for (j = 0; j < n - tau; j++)
			r += x[j] * x[j + tau];
		nsdf[tau] = (m > 0) ? (float)(2 * r / m) : 0;
	}
	/* the key maxima: the highest point of each positive lobe after the one at lag 0;
	   the first that comes near the highest of them marks the period */
	for (tau = 0; tau < maxLag && nsdf[tau] > 0; tau++)
		;
	while (tau < maxLag)
	{
		int p = tau;
		for (; tau < maxLag && nsdf[tau] > 0; tau++)
			if (nsdf[tau] > nsdf[p])
				p = tau;
		if (nsdf[p] > 0 && p < maxLag - 1)
		{
			peaks[count++] = p;
			if (nsdf[p] > highest)
				highest = nsdf[p];
		}
		for (; tau < maxLag && nsdf[tau] <= 0; tau++)
			;
	}
	for (j = 0; j < count && best < 0; j++)
		if (nsdf[peaks[j]] >= KEY_MAXIMUM * highest)
			best = peaks[j];
	if (best < 0)
		return 0;
	period = parabolicPeak(nsdf, best, &value);
	*clarity = (value > 1) ? 1 : value;

	/* refine on the Hann-windowed spectrum: golden section search for the peak within half a bin */
	for (j = 0; j < n; j++)
		t->windowed[j] = x[j] * (0.5f - 0.5f * (float)cos(2 * M_PI * j / n));
	x = t->windowed;
	lo = 2 * M_PI / period - M_PI / n;
	hi = 2 * M_PI / period + M_PI / n;
	a = hi - golden * (hi - lo);
	b = lo + golden * (hi - lo);
	pa = power(x, n, a);
	pb = power(x, n, b);
	for (j = 0; j < 40; j++)
	{
		if (pa > pb)
		{
			hi = b;
			b = a;
			pb = pa;
			a = hi - golden * (hi - lo);
			pa = power(x, n, a);
		}
		else
		{
			lo = a;
			a = b;
			pa = pb;
			b = lo + golden * (hi - lo);
			pb = power(x, n, b);
		}
	}
	return (lo + hi) / 2 * t->sampleRate / (2 * M_PI);
}

static void report(JNIEnv *env, jobject obj, Tuner *t, double frequency, float clarity)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
			"updatedFrequencyData", "(IIFFFF)V");
	int note = 0, octave = 0, i;
	double noteFrequency = 0, centsOff = 0, best = 1e9;
	float confidence = 0;

	if (frequency > 0)
	{
		double logFrequency = log(frequency);
		/* the nearest note of the table (or the locked note) in the octave nearest the input */
		for (i = 0; i < 12; i++)
		{
			double octaves = (logFrequency - t->noteFrequencyLogs[i]) / M_LN2;
			int o = (int)floor(octaves + 0.5);
			if ((!t->locked || i == t->lockedNote) && fabs(octaves - o) < best)
			{
				best = fabs(octaves - o);
				note = i;
				octave = 4 + o;
			}
		}
		if (t->needleDamping > 0 && note + 12 * octave == t->lastNote)
			t->smoothedLog += (logFrequency - t->smoothedLog) * 3 / (3 + t->needleDamping);
		else
			t->smoothedLog = logFrequency;
		t->lastNote = note + 12 * octave;
		frequency = exp(t->smoothedLog);
		noteFrequency = ldexp(t->noteFrequencies[note], octave - 4);
		centsOff = 1200 * log(frequency / noteFrequency) / M_LN2;
		confidence = (clarity >= 1) ? MAX_CONFIDENCE : 100 * clarity / (1 - clarity);
		if (confidence > MAX_CONFIDENCE)
			confidence = MAX_CONFIDENCE;
	}
	else
		t->lastNote = -1;
	if (method != NULL)
		(*env)->CallVoidMethod(env, obj, method, note, octave, (jfloat)noteFrequency,
				(jfloat)centsOff, (jfloat)frequency, confidence);
}

JNIEXPORT jint JNICALL Java_com_obrodex_cleartune_Tuner_nativeAllocNativeInstance(JNIEnv *env,
		jobject obj, jfloatArray freqs, jfloatArray logs)
{
	Tuner *t = calloc(1, sizeof(Tuner));
	if (t == NULL)
		return 0;
	setNoteFrequencies(env, t, freqs, logs);
	t->sampleRate = 44100;
	t->lastNote = -1;
	return addInstance(t);
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeFreeNativeInstance(JNIEnv *env,
		jobject obj, jint handle)
{
	freeInstance(handle);
}

JNIEXPORT jboolean JNICALL Java_com_obrodex_cleartune_Tuner_nativePushAudioData(JNIEnv *env,
		jobject obj, jint handle, jobject buf)
{
	Tuner *t = getInstance(handle);
	const unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buf);
	jlong size = (*env)->GetDirectBufferCapacity(env, buf);
	int channels, frames, i, c;
	float clarity;
	double frequency;

	if (t == NULL || bytes == NULL || size <= 0)
		return JNI_FALSE;
	channels = t->stereo ? 2 : 1;
	frames = (int)(size / (2 * channels));
	if (frames > MAX_FRAMES)
		frames = MAX_FRAMES;
	for (i = 0; i < frames; i++)
	{
		float sum = 0;
		for (c = 0; c < channels; c++)
		{
			const unsigned char *s = bytes + 2 * (i * channels + c);
			sum += (short)(s[0] | (s[1] << 8));
		}
		t->samples[i] = sum / (32768.0f * channels);
	}
	frequency = detectPitch(t, frames, &clarity);
	report(env, obj, t, frequency, clarity);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeSetNeedleDamping(JNIEnv *env,
		jobject obj, jint handle, jint needleDamping)
{
	Tuner *t = getInstance(handle);
	if (t != NULL)
		t->needleDamping = needleDamping;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeSetSampleRate(JNIEnv *env,
		jobject obj, jint handle, jint sampleRate)
{
	Tuner *t = getInstance(handle);
	if (t != NULL)
		t->sampleRate = sampleRate;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeSetStereo(JNIEnv *env,
		jobject obj, jint handle, jboolean stereo)
{
	Tuner *t = getInstance(handle);
	if (t != NULL)
		t->stereo = stereo;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeSetLockedToNote(JNIEnv *env,
		jobject obj, jint handle, jboolean locked, jint noteIndex)
{
	Tuner *t = getInstance(handle);
	if (t != NULL)
	{
		t->locked = locked;
		t->lockedNote = noteIndex;
	}
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_Tuner_nativeUpdateNoteFrequencies(JNIEnv *env,
		jobject obj, jint handle, jfloatArray freqs, jfloatArray logs)
{
	Tuner *t = getInstance(handle);
	if (t != NULL)
		setNoteFrequencies(env, t, freqs, logs);
}

/* ------------------------------------------------------------ PitchPipe */

enum { SINE, TRIANGLE, SQUARE, SAWTOOTH };

typedef struct
{
	int samplingRate;
	int waveform;
	double frequency;
	double phase;		/* position in the current period, 0..1 */
} PitchPipe;

JNIEXPORT jint JNICALL Java_com_obrodex_cleartune_PitchPipe_nativeAllocNativeInstance(JNIEnv *env,
		jobject obj)
{
	PitchPipe *p = calloc(1, sizeof(PitchPipe));
	if (p == NULL)
		return 0;
	p->samplingRate = 44100;
	p->frequency = 440;
	return addInstance(p);
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_PitchPipe_nativeSetWaveform(JNIEnv *env,
		jobject obj, jint handle, jint waveform)
{
	PitchPipe *p = getInstance(handle);
	if (p != NULL)
		p->waveform = waveform;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_PitchPipe_nativeSetFrequency(JNIEnv *env,
		jobject obj, jint handle, jfloat frequency)
{
	PitchPipe *p = getInstance(handle);
	if (p != NULL)
		p->frequency = frequency;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_PitchPipe_nativeSetSamplingRate(JNIEnv *env,
		jobject obj, jint handle, jint samplingRate)
{
	PitchPipe *p = getInstance(handle);
	if (p != NULL)
		p->samplingRate = samplingRate;
}

JNIEXPORT jboolean JNICALL Java_com_obrodex_cleartune_PitchPipe_nativePushAudioData(JNIEnv *env,
		jobject obj, jint handle, jshortArray buffer)
{
	PitchPipe *p = getInstance(handle);
	jsize length = (*env)->GetArrayLength(env, buffer), i;
	jshort *samples;
	double step;

	if (p == NULL || p->samplingRate <= 0)
		return JNI_FALSE;
	samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	if (samples == NULL)
		return JNI_FALSE;
	step = p->frequency / p->samplingRate;
	for (i = 0; i < length; i++)
	{
		double v, ph = p->phase;
		switch (p->waveform)
		{
		case TRIANGLE:
			v = 4 * fabs(ph - 0.5) - 1;
			break;
		case SQUARE:
			v = (ph < 0.5) ? 1 : -1;
			break;
		case SAWTOOTH:
			v = 2 * ph - 1;
			break;
		default:
			v = sin(2 * M_PI * ph);
			break;
		}
		samples[i] = (jshort)(v * AMPLITUDE);
		p->phase += step;
		p->phase -= floor(p->phase);
	}
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrodex_cleartune_PitchPipe_nativeFreeNativeInstance(JNIEnv *env,
		jobject obj, jint handle)
{
	freeInstance(handle);
}
