package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class Utils {

	/**
	 * Converts a dp value to pixels for the screen density of the context.
	 * For example 48dp at 320 dpi gives 96 px.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * (metrics.densityDpi / 160f));
	}

	/**
	 * Scales the bitmap so its width fills the given width (keeping its aspect ratio)
	 * and draws it centred vertically in a new bitmap of width x height.
	 */
	public static Bitmap scaleToWidth(Context context, Bitmap original, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		float scale = width / (float) original.getWidth();
		float yTranslation = (height - original.getHeight() * scale) / 2.0f;

		Matrix transformation = new Matrix();
		transformation.postTranslate(0.0f, yTranslation);
		transformation.preScale(scale, scale);

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, transformation, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
