/*
 * Holds one fixed bitmap and one Paint. Changes to alpha and colour filter go to the Paint and
 * trigger a redraw, and the bitmap's size serves as the intrinsic size.
 */
package com.ixvivio.blackplayer.player.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A light drawable that only draws its bitmap into its bounds,
 * without the density handling and state of a BitmapDrawable.
 */
public class FastBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// A null or recycled bitmap draws nothing, since drawing a recycled bitmap would throw.
		if (mBitmap != null && !mBitmap.isRecycled())
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the bitmap may carry alpha and setAlpha can fade it.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 tells the framework that there is no intrinsic width; the same holds for the height
		// below.
		return mBitmap != null ? mBitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : -1;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
