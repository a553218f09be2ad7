/*
 * Draws ten numbered circles for octaves 0 to 9 with the chosen one filled, plus an "Octave"
 * caption and the frequency text. Touch and drawing share mOctave. A touch or drag in the middle
 * band picks the column under the finger, redraws, and tells the delegate. setOctave and
 * setFrequency change the display without notifying anyone. onLayout measures the text offsets
 * that onDraw uses.
 */
package com.obrodex.cleartune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/* OctaveView is a part of the user interface that shows the octaves 0 to 9
 * available for tuning, along with the current frequency.  The user can select
 * one of these octaves at any time by touching or dragging across the circles.
 */

public class OctaveView extends View implements View.OnTouchListener
{
	private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9" };

	public interface OctaveDelegate
	{
		public void octaveUpdated();
	}

	private Paint paint;
	private Paint bigTextPaint;

	private int mFontOffsetY;
	private int mBigFontOffsetY;

	private int mOctave;
	private OctaveDelegate delegate;
	private String mFreqString;
	private float mFreq;

	public OctaveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(255, 115, 115, 115);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);

		bigTextPaint = new Paint();
		bigTextPaint.setAntiAlias(true);
		bigTextPaint.setARGB(255, 115, 115, 115);
		bigTextPaint.setStyle(Paint.Style.FILL);
		bigTextPaint.setTextAlign(Paint.Align.CENTER);
		bigTextPaint.setTextSize(16);

		// These starting values show until the setters are called.
		mOctave = 3;
		mFreqString = "440.0 Hz";
		
		setOnTouchListener(this);
	}

	public void setOctave(int octave)
	{
		if (mOctave != octave)
		{
			mOctave = octave;
			invalidate();
		}
	}

	public void setFrequency(float freq)
	{
		// mFreq starts at 0, so a first call with 0 keeps the initial text. The "#" flag always
		// keeps the decimal point, e.g. 82.4 becomes "82.4 Hz".
		if (mFreq != freq)
		{
			mFreq = freq;
			mFreqString = String.format("%#.1f Hz", freq);
			invalidate();
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		int action = event.getAction();
		int height = getHeight();
		int width = getWidth();
		boolean consumed = false;
		
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
		{
			float y = event.getY() ;
			// Only the middle half of the height selects, leaving the caption and frequency bands
			// alone.
			if (y > (height / 4) && y < height - (height/4))
			{
				consumed = true;
				// The cast applies to x before scaling: width 500 and x 260 give 2600 / 500 = 5.
				// The clamps catch drags that leave the view.
				int pos = (int) event.getX() * 10 / width;
				if (pos < 0)
					pos = 0;
				if (pos > 9)
					pos = 9;
				// The delegate hears only real changes, so dragging within one column does not
				// repeat calls.
				if (mOctave != pos)
				{
					mOctave = pos;
					invalidate();
					if (delegate != null)
						delegate.octaveUpdated();
				}
			}
		}
		
		return consumed;
	}

	public void setDelegate(OctaveDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if (changed)
		{
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// Adding half the ascent to a y coordinate roughly centres text vertically on that
			// point.
			mFontOffsetY = (int) (-metrics.ascent / 2);

			mBigFontOffsetY = (int) (-bigTextPaint.getFontMetrics().ascent / 2);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		int vertCenter = height / 2;
		// Ten equal columns with a radius of width / 28, smaller than half a column (width / 20),
		// so neighbouring circles never touch.
		int rad = (width / 14) / 2;
		int boxWidth = width / 10;
		int halfBoxWidth = boxWidth / 2;

		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);

		paint.setARGB(255, 115, 115, 115);

		for (int i = 0; i < 10; i++)
		{
			int x = i * boxWidth + halfBoxWidth;
			if (mOctave == i)
			{
				// The selected octave is a filled circle with light text; the grey is restored
				// afterwards for the remaining circles.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawCircle(x, vertCenter, rad, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setARGB(255, 204, 204, 204);
				canvas.drawText(NUMBERS[i], x, mFontOffsetY + vertCenter,
						paint);
				paint.setARGB(255, 115, 115, 115);
			}
			else
			{
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, vertCenter, rad, paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawText(NUMBERS[i], x, mFontOffsetY + vertCenter,
						paint);
			}
		}

		canvas.drawText(mFreqString, width / 2, height - height / 4
				+ mBigFontOffsetY, bigTextPaint);
		canvas.drawText("Octave", width / 2, height / 5 + mBigFontOffsetY,
				bigTextPaint);
				
	}
	
	public int getOctave()
	{
		return mOctave;
	}
}
