/*
 * Draws a tuning meter: a tick scale from -25 to +25 labelled every ten, with a needle bitmap
 * placed along it. setValue either moves the needle at once or, when animation is on, sets a
 * target and posts this view as a Runnable. Each run() steps a simple acceleration model toward
 * the target, moves the needle bounds, invalidates the swept band and reposts itself until the
 * velocity drops to zero. onLayout must run before positions mean anything, because every position
 * scales with the measured width.
 */
package com.obrodex.cleartune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class NeedleView extends View implements Runnable {
	/**
	 * ACCELERATION_DURATION is the look-ahead time in seconds for the braking test,
	 * NEEDLE_ACCELERATION is in scale units per second squared, and FRAME_RATE of 25 gives a 40 ms
	 * repost delay.
	 */
	private static float ACCELERATION_DURATION = 0.3f;
	private static float NEEDLE_ACCELERATION = 200;
	private static int FRAME_RATE = 25;

	private static String[] LABELS =
		new String[] { "-20", "-10", "0", "+10", "+20" };
	private BitmapDrawable needle = null;
	private Typeface typeface = Typeface.DEFAULT_BOLD;

	private Paint bigPaint = new Paint();
	private Paint tickPaint;
	private Paint numeralPaint;
	private Paint needlePaint;

	/**
	 * value is the last requested reading, targetValue is where the animation heads, and
	 * animationValue is where the needle is currently drawn.
	 */
	private float value;
	private float targetValue;
	private float animationValue;
	private float needleVelocity;
	private float needleAcceleration;
	private long animationTick;
	/**
	 * True while a run() is queued. This stops setValue from posting a second animation loop.
	 */
	private boolean isPosted;

	private int needleWidth;
	private int needleHeight;
	private float needleCenter;
	private int needleY;
	private int contentWidth;
	private int contentHeight;

	private boolean animationEnabled;


	public NeedleView(Context context, AttributeSet attributes) {
		super(context, attributes);

		// Initialize paint objects
		bigPaint.setTextSize(24);

		tickPaint = new Paint();
		tickPaint.setColor(Color.DKGRAY);
		tickPaint.setStrokeWidth(2);
		tickPaint.setAntiAlias(true);

		numeralPaint = new Paint();
		numeralPaint.setTextSize(12);
		numeralPaint.setAntiAlias(true);
		numeralPaint.setTypeface(typeface);
		numeralPaint.setColor(Color.BLACK);

		needlePaint = new Paint();

		// Load graphics
		needle = (BitmapDrawable)getResources().getDrawable(R.drawable.needle);
		if (needle != null) {
			needleWidth = needle.getIntrinsicWidth();
			needleHeight = needle.getIntrinsicHeight();
		} else {
			Log.d("Cleartune", "Couldn't load needle!");
		}
	}

	public void setNeedleAlpha(int alpha) {
		needle.setAlpha(alpha);
		invalidate();
	}

	/**
	 * Maps -25..+25 linearly onto 0..contentWidth. With a width of 500, value 0 gives 250 and
	 * value 10 gives 350. Results outside the view are clamped to its edges.
	 */
	private int calculateNeedlePos(float value) {
		int w = contentWidth;
		int x = (int)((25 + value) * w / 50);
		// Keep the needle within the meter's boundaries
		if (x < 0) x = 0;
		else if (x > w) x = w;
		return x;
	}

	public void setAnimationEnabled(boolean enabled) {
		this.animationEnabled = enabled;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			contentHeight = b-t;
			contentWidth = r-l;
			// Aligns the needle's bottom with the view's bottom.
			needleY = contentHeight - needleHeight;
			needleCenter = calculateNeedlePos(0);

			numeralPaint.setTextSize(contentHeight / 7.7f);
			numeralPaint.setAntiAlias(true);
			numeralPaint.setTypeface(typeface);
			numeralPaint.setColor(Color.BLACK);
		}
	}

	/**
	 * The animated path ignores repeated values, clamps to ±23 and only starts a loop if none is
	 * pending. The direct path sets all three values, places the needle and repaints at once
	 * without clamping; calculateNeedlePos still keeps it inside the view.
	 */
	public void setValue(float value) {
		if (animationEnabled) {
			// Precondition
			if (this.value == value) return;
			// Input check
			if (value < -23.0f) {
				value = -23.0f;
			} else if (value > 23.0f) {
				value = 23.0f;
			}
			this.value = value;
			// Set target
			targetValue = value;
			// Have we finished animating yet?
			if (!isPosted) {
				// Set animation tick
				animationTick = System.currentTimeMillis();
				// Post a runnable to call run()
				postDelayed(this, 1000 / FRAME_RATE);
				isPosted = true;
			}
		} else {
			// Get height
			int h = getHeight();
			// Prepare to invalidate the dirty region
			int oldNeedlePos = (int)(needleCenter - needleWidth / 2);
			int newNeedlePos = calculateNeedlePos(value);
			// Set values
			this.animationValue = value;
			this.targetValue = value;
			this.value = value;
			this.needleCenter = newNeedlePos;
			// Set bounds for the needle
			needle.setBounds(
					(int)(needleCenter - needleWidth / 2), needleY,
					(int)(needleCenter + needleWidth / 2), needleY + needleHeight);
			// Invalidate the dirty region
			if (oldNeedlePos > newNeedlePos)
				invalidate(newNeedlePos - needleWidth, 0, oldNeedlePos + needleWidth, h);
			else
				invalidate(oldNeedlePos - needleWidth, 0, newNeedlePos + needleWidth, h);
		}
	}

	/**
	 * Moves animationValue one frame toward targetValue using the real elapsed time. It brakes
	 * when coasting for the look-ahead would pass the target. For example, with a target 10 units
	 * ahead, velocity 80 gives a stop of 24; minus 9 (0.5·200·0.3²) that is 15, which is more than
	 * 10, so it decelerates. Velocity 40 gives 12 − 9 = 3, so it keeps accelerating.
	 */
	public void run() {
		// Direction info
		float difference = targetValue - animationValue;
		float direction = Math.signum(difference);

		// Compute time
		long newTick = System.currentTimeMillis();
		float dt = (newTick - animationTick) / 1000.0f;
		animationTick = newTick;

		// Check which direction is smarter
		float stop = needleVelocity * ACCELERATION_DURATION;
		float backStop1 = (0.5f * -direction * NEEDLE_ACCELERATION * ACCELERATION_DURATION * ACCELERATION_DURATION);
		float backStop2 = (0.5f * +direction * NEEDLE_ACCELERATION * ACCELERATION_DURATION * ACCELERATION_DURATION);

		float finalStop1 = stop + backStop1;
		float finalStop2 = stop + backStop2;

		if (Math.signum(finalStop1) == direction
				&& Math.signum(finalStop2) == direction
				&& Math.abs(finalStop1) > Math.abs(difference)) {
			// Decelerate
			needleAcceleration = -direction * NEEDLE_ACCELERATION;
		} else {
			// Accelerate
			needleAcceleration = direction * NEEDLE_ACCELERATION;
		}

		// Apply acceleration
		needleVelocity += needleAcceleration * dt;

		// Check for overshooting
		if (Math.abs(needleVelocity * dt) > Math.abs(difference)) {
			// Just skip to the final value
			animationValue += difference;
			needleVelocity = 0;
		} else {
			// Apply velocity
			animationValue += needleVelocity * dt;
		}

		// Get height
		int h = getHeight();
		// Prepare to invalidate the dirty region
		int oldNeedlePos = (int)(needleCenter - needleWidth / 2);
		int newNeedlePos = calculateNeedlePos(animationValue);
		// Set value
		needleCenter = newNeedlePos;
		// Set bounds for the needle
		needle.setBounds(
				(int)(needleCenter - needleWidth / 2), needleY,
				(int)(needleCenter + needleWidth / 2), needleY + needleHeight);
		// Invalidate the dirty region
		if (oldNeedlePos > newNeedlePos)
			invalidate(newNeedlePos - needleWidth, 0, oldNeedlePos + needleWidth, h);
		else
			invalidate(oldNeedlePos - needleWidth, 0, newNeedlePos + needleWidth, h);

		// Do we still have some acceleration to apply?
		if (needleVelocity != 0) {
			postDelayed(this, 1000 / FRAME_RATE);
		} else {
			isPosted = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int tickPos;
		int h = contentHeight;

		canvas.drawColor(Color.TRANSPARENT);

		// Draws 50 ticks. Zero gets the tallest tick and multiples of ten get medium ones. Labels
		// appear for i = -20..20, since -25 % 10 is -5, and i / 10 + 2 maps them to LABELS[0..4].
		for (int i = -25; i < 25; i++) {
			tickPos = contentWidth * (i + 25) / 50;

			float tickHeight;
			if (i == 0)
				tickHeight = contentHeight / 2.3f;
			else if (i % 10 == 0)
				tickHeight = contentHeight / 3.07f;
			else
				tickHeight = contentHeight / 4.6f;

			if (i % 10 == 0) {
				canvas.drawText(LABELS[i / 10 + 2], tickPos - 5, contentHeight - tickHeight - 20, numeralPaint);
			}

			canvas.drawLine(tickPos, h, tickPos, h - tickHeight, tickPaint);
		}

		if (needle != null) {
			needle.draw(canvas);
		}
	}
}
