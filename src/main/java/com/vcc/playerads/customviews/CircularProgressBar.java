/*
 * Draws a white ring arc from the top, clockwise, sweeping the share of 360 degrees that progress
 * holds of the maximum: 25 of 100 gives 90 degrees. The progress number is centred inside it, and
 * each setter stores its value and calls invalidate so the next onDraw paints it.
 */
package com.vcc.playerads.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled by progress out of the maximum, with the progress number in its centre.
 */
public class CircularProgressBar extends View {
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();
	private int mMaxProgress = 100;
	private int progress;

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are scaled by density: at density 2 the stroke is 6 px and the text 28 px.
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * density);
		ringPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * density);
	}

	public void setmMaxProgress(int maxProgress) {
		mMaxProgress = maxProgress;
		invalidate();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inset by half the stroke width so the ring's outer edge lands on the view's bounds
		// instead of being clipped.
		float inset = ringPaint.getStrokeWidth() / 2;
		ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(ringBounds, -90, 360f * progress / mMaxProgress, false, ringPaint);
		float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(String.valueOf(progress), getWidth() / 2f, baseline, textPaint);
	}
}
