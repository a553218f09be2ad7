/*
 * Draws the visible upper arc of a dial with 120 tick marks and 12 note labels, and turns it by
 * drag, fling, tap or programmatic spin. The shared state is mAngle, in degrees, together with an
 * octave counter: adjustAngle applies every movement, counts an octave whenever the 15 degree mark
 * is crossed, and notifies the delegate. Animation runs on the view's message queue: run reposts
 * itself every frame while it either coasts on momentum or drives toward spinTargetAngle. isPosted
 * keeps at most one callback pending. getNote and getCentsOff read the nearest note and its offset
 * back from mAngle.
 */
package com.obrodex.cleartune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/* The NoteWheel class is a core part of the Cleartune user interface.  It is designed
 * to be a Note selector tool.  The user sees a wheel representing all
 * 12 notes with the current pitch in the middle.  The user can move the wheel and the note
 * with it, or stop movement and pick a new note.  The user can move the wheel around to any
 * angle, with some viscous "springyness" when at the very top or bottom of the wheel, signifying
 * the octave should change by one.
 */

public class NoteWheel extends View implements View.OnTouchListener, Runnable
{
	public static final String[] STANDARD_NOTE_NAMES = { "A", "B\u266d", "B",
			"C", "C\u266f", "D", "E\u266d", "E", "F", "F\u266f", "G",
			"A\u266d" };

	public interface NoteViewDelegate
	{
		public void noteUpdated();
	}

	/**
	 * 120 tick segments of four floats each (start x, y then end x, y), filled in onLayout for
	 * drawLines.
	 */
	private float[] lines = new float[480];

	private long lastTime = 0;
	private int frames = 0;
	private long totalTime = 0;

	private boolean animationEnabled;

	private float wheelVelocity = 0;
	private float wheelAcceleration = 0;
	private String[] note_names = STANDARD_NOTE_NAMES;
	private Paint paint;

	private int cx, cy, radius;
	private NoteViewDelegate delegate;
	/**
	 * mAngle stays in [0, 360) and note n sits at 360 - 30n; touchAng is the finger's last atan2
	 * angle; momentum is the number of degrees applied per frame while coasting.
	 */
	private float momentum, mAngle, touchAng;

	/**
	 * Offset in degrees, a multiple of 30, applied only when drawing.
	 */
	private int transpositionAngle;

	private boolean mIsMovable;
	private boolean inhibitDelegateNotification;
	private boolean isPosted;
	/**
	 * Set between touch down and up; run stops reposting while it is true.
	 */
	private boolean touching;

	private boolean lockedToNote;
	private boolean spinningTowardTargetNote;
	private float spinTargetAngle;
	private long lastMoveTime;

	private long spinTick;

	/**
	 * May leave 0..9 during drags; getOctave and the end of a spin bring it back into range.
	 */
	private int octave;

	private static float ACCELERATION_DURATION = 0.3f;
	/**
	 * 5760 degrees per second squared, used as both acceleration and braking in run.
	 */
	private static float WHEEL_ACCELERATION = 4f * 360f * 2f;

	private static int FRAME_RATE = 25; // target 25 Hz = 40ms duration

	/**
	 * Normalize an angle in degrees to be between -180 and 180
	 * 
	 * @param angle
	 *            the angle to normalize
	 * @return the angle translated to be between -180 and 180.
	 */
	private float normalizeAngle(float angle)
	{
		// Whole turns are removed, e.g. 350 becomes -10 and -200 becomes 160, so spins in run take
		// the shorter way round.
		while (angle < -180)
			angle += 360;
		while (angle > 180)
			angle -= 360;
		return angle;
	}

	public NoteWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(38f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		mIsMovable = false;
		frames = 0;
		lastTime = System.currentTimeMillis();
		totalTime = 0;
		octave = 4;
		momentum = 0;
		touching = false;
		lockedToNote = true;
		spinningTowardTargetNote = false;
		setOnTouchListener(this);
	}

	public void setNoteNames(String[] names)
	{
		note_names = names;
	}

	public void setDelegate(NoteViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void setOctave(int octave)
	{
		this.octave = octave;
	}

	public void setNote(float note)
	{

		// Calculate angle when not touching and not spinning towards a target.
		// That is, if spinning wheel or tuning, those need to
		// manually set mAngle.
		if (animationEnabled)
		{
			spinToNote(note);
		}
		else
		{
			// Each note is 30 degrees and the wheel turns the opposite way: note 3 gives -90 then
			// 270, and note 0 gives 360, wrapped to 0. Only one wrap is applied, so values more
			// than an octave away stay outside [0, 360).
			float ang = -360 * note / 12;
			ang = 360 + ang;
			if (ang < 0)
			{
				ang += 360;
			}
			else if (ang >= 360)
			{
				ang -= 360;
			}

			spinningTowardTargetNote = false;
			spinTargetAngle = ang;
			mAngle = ang;
			invalidate();
		}
	}

	public void setAnimationEnabled(boolean enabled)
	{
		animationEnabled = enabled;
	}

	public void spinToNote(float note)
	{
		float ang = -360 * note / 12;
		ang = 360 + ang;
		if (ang < 0)
		{
			ang += 360;
		}
		else if (ang >= 360)
		{
			ang -= 360;
		}

		spinningTowardTargetNote = true;
		spinTargetAngle = ang;

		// Starts the loop only when no callback is pending; otherwise the running loop picks up
		// the new target on its next frame.
		if (!isPosted)
		{
			isPosted = true;
			spinTick = System.currentTimeMillis();
			postDelayed(this, FRAME_RATE);
		}
	}

	public void setTransposition(int transposition)
	{
		if ((transposition < 0) || (transposition >= 12))
		{
			throw new IllegalArgumentException();
		}

		// For example, transposition 5 gives 150 degrees.
		transpositionAngle = transposition * (360 / 12);
	}

	/**
	 * Convenience method for telling which of the 12 notes the wheel is
	 * currently pointing to
	 * 
	 * @return an int in range 0 to 11.
	 */
	public int getNote()
	{
		// Inverse of setNote's mapping: mAngle 270 gives -9, which wraps to 3; rounding picks the
		// nearest note.
		float note = (float) (mAngle * 12.0 / -360.0);
		note = Math.round(note);
		if (note >= 12)
			note -= 12;
		if (note < 0)
			note += 12;
		return (int) note;
	}

	/**
	 * Gets the cents (100ths of a semitone) that the note is off from the
	 * centered note, positive or negative.
	 */
	public float getCentsOff()
	{
		float note = (float) (mAngle * 12.0 / -360.0);
		if (note >= 12)
			note -= 12;
		if (note < 0)
			note += 12;
		// math trick to convert a value like 11.9 to -0.1
		// or 0.2 to 0.2
		if (note > 11.5)
			note -= 12;
		int noteInt = Math.round(note);
		return (note - noteInt) * 100;
	}

	public int getOctave()
	{
		return (octave > 9 ? 9 : (octave < 0 ? 0 : octave));
	}

	public void setLockedToNote(boolean lockedToNote)
	{
		this.lockedToNote = lockedToNote;
		if (lockedToNote)
		{
			// Integer maths gives -30 times the note, in -330..0; run normalizes the difference,
			// so this negative target still spins the short way.
			spinTargetAngle = getNote() * -360 / 12;
			spinningTowardTargetNote = true;
			spinTick = System.currentTimeMillis();

			if (octave < 0)
			{
				spinTargetAngle = 0;
			}

			if (!isPosted)
			{
				isPosted = true;
				postDelayed(this, 1000 / FRAME_RATE);
			}
		}
	}

	private boolean isOutBounds()
	{
		// True in the resisting zones past either end of the range: below octave 0 or above 9, at
		// octave 0 with the angle under 15, or at octave 9 with the angle between 15 and 30.
		return ((octave == 0) && (mAngle < 15))
				|| (octave < 0)
				|| ((octave == 9) && (mAngle < 30) && (mAngle > 15))
				|| (octave > 9);
	}

	public boolean onTouch(View view, MotionEvent e)
	{
		boolean consumed = true;
		final float ADDED_VISC = 0.1f;
		int action = e.getAction();
		float temp;

		if (mIsMovable)
		{
			inhibitDelegateNotification = false;
			if (action == MotionEvent.ACTION_DOWN)
			{
				// The finger's angle about the wheel centre in degrees, -180..180, measured from
				// the positive x axis with y pointing down.
				touchAng = (float) (Math.atan2(e.getY() - cy, e.getX()
						- cx) * 180.0 / Math.PI);
				momentum = 0;
				lastMoveTime = System.currentTimeMillis();
				touching = true;
			}
			else if (mIsMovable && action == MotionEvent.ACTION_MOVE)
			{
				temp = (float) (Math.atan2(e.getY() - cy, e.getX()
						- cx) * 180.0 / Math.PI);
				long currentMoveTime = System.currentTimeMillis();
				float deltaAng = temp - touchAng;
				if (isOutBounds())
				{
					// Inside a resisting zone a drag moves the wheel only an eighth as far.
					deltaAng /= 8;
				}
				adjustAngle(deltaAng);
				// Scales the drag rate into per-frame momentum: 4 degrees in 20 ms gives 0.1 * 4 *
				// 1000 / 20 = 20. max(1, …) avoids dividing by zero when both events share a
				// millisecond.
				momentum = ADDED_VISC * deltaAng * 1000
						/ Math.max(1, currentMoveTime - lastMoveTime);
				if (momentum >= 160)
				{
					momentum = 160;
				}
				if (momentum <= -160)
				{
					momentum = -160;
				}

				touchAng = temp;
				lastMoveTime = System.currentTimeMillis();

			}
			else if (action == MotionEvent.ACTION_UP)
			{
				// A near-still touch shorter than 150 ms is a tap that selects the tapped note;
				// any other release lets the wheel coast.
				if ((momentum < 2)
						&& (momentum > -2)
						&& (Math.abs(e.getEventTime() - e.getDownTime()) < 150))
				{
					touchAng = (float) (Math.atan2(e.getY() - cy, e
							.getX() - cx) * 180.0 / Math.PI);

					// Adding 90 measures the touch from the top, where tick 0 sits, instead of
					// from the right. For example, mAngle 0 and a tap 30 degrees clockwise of top
					// (touchAng -60) give temp -30, so note 1.
					temp = (mAngle - (touchAng + 90));

					int note = Math.round(temp / (-360.0f / 12.0f));
					if (note >= 12)
						note -= 12;
					if (note < 0)
						note += 12;
					spinTargetAngle = note * (-360 / 12);

					touching = false;
					spinningTowardTargetNote = true;
					spinTick = System.currentTimeMillis();

					if (!isPosted)
					{
						isPosted = true;
						post(this);
					}
				}
				else
				{
					// Coasting path: run applies the remaining momentum on each frame.
					touching = false;
					spinningTowardTargetNote = false;
					if (!isPosted)
					{
						isPosted = true;
						post(this);
					}
				}
			}
			else
			{
				consumed = false;
				try
				{
					Thread.sleep(30);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}
		return consumed;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int i;
		float len;
		int j = 0;

		int width = r - l;
		int height = b - t;
		// The centre lies below the bottom edge (cy > height) and the radius exceeds the height,
		// so only the upper arc is on screen.
		radius = height + 15;
		cx = width / 2;
		cy = (int) (height * 1.069767f);

		// Lays out 120 ticks 3 degrees apart, with j advancing four floats per tick. Every tenth
		// tick (i % 20 == 0, every 30 degrees) marks a note and gets the longest line.
		for (i = 0; i < 240; i += 2, j += 4)
		{
			if (i % (240 / 12) == 0)
			{
				len = height / 6f;
			}
			else if (i % ((240 / 12) / 2) == 0)
			{
				len = height / 8.6f;
			}
			else if (i % (((240 / 12) / 2) / 2) == 0)
			{
				len = height / 7.2f;
			}
			else
			{
				len = height / 12f;
			}
			// Offsetting by pi puts tick 0 straight above the centre.
			lines[j] = (float) (radius * Math.sin(2 * Math.PI * i / 240 - Math.PI)) + cx;
			lines[j + 1] = (float) (radius * Math.cos(2 * Math.PI * i / 240 - Math.PI))
					+ cy;

			lines[j + 2] = (float) ((radius - len) * Math
					.sin(2 * Math.PI * i / 240 - Math.PI)) + cx;
			lines[j + 3] = (float) ((radius - len) * Math
					.cos(2 * Math.PI * i / 240 - Math.PI)) + cy;
		}

		paint.setColor(Color.BLACK);
		paint.setTextSize(height / 5.5f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(height / 86f);
		paint.setTextAlign(Paint.Align.CENTER);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		super.onDraw(canvas);
		long tick = System.currentTimeMillis();

		float angle;
		int noteAngle;

		// Transposition shifts only the drawing; mAngle, getNote and touch handling ignore it.
		angle = mAngle + transpositionAngle;

		if (angle < 0)
		{
			angle += 360;
		}
		else if (angle >= 360)
		{
			angle -= 360;
		}

		canvas.rotate(angle, cx, cy);

		// Only ticks within 60 degrees either side are drawn, and the tick index is angle / 3. For
		// example, angle 10 gives a start of -16 and an end of 23.
		int segment1_start = ((int) angle - 60) * 120 / 360;
		int segment1_end = ((int) angle + 60) * 120 / 360;

		// the visible range may wrap around either end of the 120 tick lines
		if (segment1_start < 0)
		{
			// For a start of -16 this draws ticks 104..119 and then 0..22; shifting by 2 turns
			// tick counts into float offsets.
			canvas.drawLines(lines, (segment1_start + 120) << 2,
					-segment1_start << 2, paint);
			canvas.drawLines(lines, 0, (segment1_end) << 2, paint);
		}
		else if (segment1_end >= 120)
		{
			canvas.drawLines(lines, (segment1_start) << 2, (120 - segment1_start) << 2,
					paint);
			canvas.drawLines(lines, 0, (segment1_end - 120) << 2, paint);
		}
		else
		{
			canvas.drawLines(lines, segment1_start << 2, (segment1_end - segment1_start) << 2,
					paint);
		}

		noteAngle = (int) angle;
		int notePaintAngle = 0;
		// Labels are 30 degrees apart. Those falling in 90..270 lie in the lower half, below the
		// view, and are skipped. Their rotation builds up in notePaintAngle, because canvas
		// rotations add up and the next drawn label must still land in its own slot.
		for (int drawNum = 0; drawNum < 12; drawNum++)
		{
			if ((noteAngle <= 270) && (noteAngle >= 90))
			{
				notePaintAngle += 30;
			}
			else
			{
				if (notePaintAngle != 0)
				{
					canvas.rotate(notePaintAngle, cx, cy);
				}
				canvas.drawText(note_names[drawNum], cx,
						cy * (0.39805f), paint);
				notePaintAngle = 30;
			}
			noteAngle += 30;
			if (noteAngle >= 360)
			{
				noteAngle -= 360;
			}
		}

		long now = System.currentTimeMillis();
		totalTime += now - tick;

		frames++;

		if ((now - lastTime) > 3000)
		{
			lastTime = now;
			totalTime = 0;
			frames = 0;
		}

	}

	private void adjustAngle(float delta)
	{
		float oldAng = mAngle;
		float newAng = mAngle + delta;

		// 15 degrees lies between note 0 (angle 0) and note 11 (angle 30), so crossing it changes
		// the octave: moving toward note 0 adds one, moving back subtracts one.
		if (oldAng > 15 && newAng <= 15)
		{
			octave++;
		}
		else if (oldAng <= 15 && newAng > 15)
		{
			octave--;
		}
		else if ((oldAng < 360 && newAng > 360 + 15))
		{
			octave--;
		}

		// One wrap keeps mAngle in [0, 360) for any step smaller than a full turn.
		if (newAng < 0)
		{
			mAngle = 360 + newAng;
		}
		else if (newAng >= 360)
		{
			mAngle = newAng - 360;
		}
		else
		{
			mAngle = newAng;
		}

		// The delegate must be set before the wheel moves, since it is called without a null
		// check.
		if (!inhibitDelegateNotification)
		{
			delegate.noteUpdated();
		}
		invalidate();
	}

	public void setMovable(boolean b)
	{
		mIsMovable = b;
	}

	public void run()
	{
		float timeDelta;
		float direction;
		float fullDifference;

		if (touching)
		{
			isPosted = false;
		}
		else
		{
			boolean stillWorking = true;
			boolean outBounds;

			if (spinningTowardTargetNote)
			{
				fullDifference = normalizeAngle(spinTargetAngle - mAngle);
				direction = Math.signum(fullDifference);

				long tick = System.currentTimeMillis();
				timeDelta = (tick - spinTick) / 1000.0f;
				spinTick = tick;

				// These are the distances covered over the next 0.3 s when braking or when
				// accelerating. The wheel brakes if both still head toward the target and braking
				// alone would cover more than the remaining distance; otherwise it accelerates
				// toward the target.
				float decelResult = wheelVelocity * ACCELERATION_DURATION
						+ (-direction) * WHEEL_ACCELERATION
						* ACCELERATION_DURATION * ACCELERATION_DURATION / 2;
				float accelResult = wheelVelocity * ACCELERATION_DURATION
						+ (direction) * WHEEL_ACCELERATION
						* ACCELERATION_DURATION * ACCELERATION_DURATION / 2;

				if ((Math.signum(decelResult) == direction)
						&& (Math.signum(accelResult) == direction)
						&& (Math.abs(decelResult) > Math.abs(fullDifference)))
				{
					wheelAcceleration = -direction * WHEEL_ACCELERATION;
				}
				else
				{
					wheelAcceleration = direction * WHEEL_ACCELERATION;
				}

				wheelVelocity = wheelVelocity + wheelAcceleration * timeDelta;

				// Once this frame's step would reach or pass the target, the wheel snaps exactly
				// onto it, stops, and pulls a stray octave back into 0..9.
				if (Math.abs(wheelVelocity * timeDelta) > Math
						.abs(fullDifference))
				{
					adjustAngle(fullDifference);
					wheelVelocity = 0;
					spinningTowardTargetNote = false;
					stillWorking = false;
					if (octave > 9)
					{
						octave = 9;
					}
					else if (octave < 0)
					{
						octave = 0;
					}
					momentum = 0;
				}
				else
				{
					adjustAngle(wheelVelocity * timeDelta);
				}

			}
			else
			{

				outBounds = isOutBounds();
				Log.d("WHEEL", "momentum=" + momentum);
				if (outBounds)
				{
					// Past either end, momentum is capped at 15 and then cut to an eighth, so the
					// wheel cannot coast far into the resisting zone.
					if (momentum > 15)
					{
						momentum = 15;
					}
					momentum /= 8;
				}
				adjustAngle(momentum);
				// Momentum decays by 30% per frame, so 20 drops below 5 after four frames: 14,
				// 9.8, 6.86, 4.8.
				momentum *= 0.7;
				// Roll to center selected note if below certain momentum.
				if ((Math.abs(momentum) < 5) && (lockedToNote || outBounds))
				{
					spinTargetAngle = getNote() * -360 / 12;
					spinningTowardTargetNote = true;
					spinTick = System.currentTimeMillis();

					// At the limits the target is the end of the valid range: angle 30 at the top
					// octave, and 0 otherwise.
					if (outBounds)
					{
						if (octave >= 9)
						{
							spinTargetAngle = 30;
						}
						else
						{
							spinTargetAngle = 0;
						}
					}
				}
				else if (Math.abs(momentum) < 0.1f)
				{
					momentum = 0;
					stillWorking = false;
				}
			}

			if (stillWorking)
			{
				// Repeats every 40 ms until the coast or spin finishes.
				postDelayed(this, 1000 / FRAME_RATE);
			}
			else
			{
				isPosted = false;
			}
		}
	}
}
