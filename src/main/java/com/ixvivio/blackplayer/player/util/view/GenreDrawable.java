/*
 * Draws a row of album-cover bitmaps. setAlbums stores the list and invalidates the view, which
 * makes draw run again. When isTablet is false, one or two non-null covers are stretched across
 * the full width or across each half. Otherwise covers are drawn as squares from the left edge,
 * and they overlap at miniSquare steps when more than three would not fit side by side. The square
 * sizes are fixed once, at construction, from the display density.
 */
package com.ixvivio.blackplayer.player.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.List;

public final class GenreDrawable extends View {

	/**
	 * Held by reference, not copied, so later changes to the list show on the next draw. Null
	 * draws nothing beyond the base View.
	 */
	private List<Bitmap> albumList;
	private Paint albumPaint = new Paint();
	private Rect destRect = new Rect();
	/**
	 * Full cover edge in pixels, 120 dp. miniSquare is 60 dp and is the step between overlapping
	 * covers.
	 */
	private int oneSquare;
	private int miniSquare;
	private boolean isTablet;

	public GenreDrawable(Context context) {
		super(context);
		init();		
	}
	
	public GenreDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * On a 480 dpi screen the factor is 480/160 = 3, so oneSquare is 360 px and miniSquare is 180
	 * px. Filtering smooths the bitmaps as they are scaled into destRect.
	 */
	private void init() {
		oneSquare = convertDpToPixel(120);
		miniSquare = convertDpToPixel(60);
		albumPaint.setFilterBitmap(true);	
	}
	
	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if(albumList != null) {				
			// The square layouts use the height range 0 to oneSquare. The one- and two-cover cases
			// overwrite top and bottom.
			destRect.top = 0;
			destRect.bottom = oneSquare;
			
			// The cover's width scales to the view's width and its height keeps the aspect ratio,
			// centred vertically. E.g. a 200x300 bitmap in a 400x300 view at top 0: ratio 2,
			// scaled height 600, middle 300, so top = 0 - 300 + 150 = -150 and bottom = 300 + 300
			// - 150 = 450.
			if(albumList.size() == 1 && !isTablet && albumList.get(0) != null) {
				destRect.left =  getLeft();
				destRect.right =  getRight();		
				
				Bitmap b = albumList.get(0);
				float ratio = getWidth() / (float) b.getWidth();
				int middle = (int) ((int) (b.getHeight() * ratio) / 2.0f);
				
				destRect.top = (int)(getTop() - middle + getHeight() * 0.5f);
				destRect.bottom = (int) (getBottom() + middle - getHeight() * 0.5f);
				
				canvas.drawBitmap(b, null, destRect, albumPaint);					
			} else if(albumList.size() == 2 && !isTablet && albumList.get(0) != null && albumList.get(1) != null) {
				// Each cover gets half the width. The vertical extent comes from the first cover's
				// scaled height and is reused for the second.
				destRect.left =  getLeft();
				destRect.right = (int) (getLeft() + getWidth() * 0.5f);
				
				Bitmap b = albumList.get(0);
				float ratio = getWidth() * 0.5f / (float) b.getWidth();
				int middle = (int) ((int) (b.getHeight() * ratio) / 2.0f);
				
				destRect.top = (int)(getTop() - middle + getHeight() * 0.5f);
				destRect.bottom = (int) (getBottom() + middle - getHeight() * 0.5f);
				
				
				canvas.drawBitmap(b, null, destRect, albumPaint);	
				
				destRect.left = (int) (getLeft() + getWidth() * 0.5f);
				destRect.right = getRight();
				
				Bitmap b1 = albumList.get(1);
				destRect.top = (int)(getTop() - middle + getHeight() * 0.5f);
				destRect.bottom = (int) (getBottom() + middle - getHeight() * 0.5f);
				
				canvas.drawBitmap(b1, null, destRect, albumPaint);	
			} else {				
				int currentAlbum = 0;
				if(albumList.size() > 3) {
					// If full squares would not fit, covers overlap at miniSquare steps, at most
					// seven (indices 6 down to 0). They are drawn last to first, so earlier albums
					// sit on top. E.g. 120/60 px, five albums and 400 px width: 5*120 > 400, and
					// index 4 spans 240 to 360.
					if(albumList.size() * oneSquare > getWidth()) {
						if(albumList.size() > 6) {
							currentAlbum = 6;
						} else {
							currentAlbum = albumList.size() - 1;
						} 

						for(int i = currentAlbum; i > -1; i--) {
							Bitmap b = albumList.get(i);
							if(b != null && !b.isRecycled()) {

							destRect.left = getLeft() + miniSquare * i;
							destRect.right = getLeft() + miniSquare * i + oneSquare;

							canvas.drawBitmap(b, null, destRect, albumPaint);
							}
						}
					} else {
						// All covers fit, so cover i spans oneSquare*i to oneSquare*(i+1) from the
						// left edge.
						for(int i = 0; i < albumList.size(); i++) {

							Bitmap b = albumList.get(i);
							if(b != null && !b.isRecycled()) { 

							if(b != null && !b.isRecycled()) {
								destRect.left = getLeft() + oneSquare * i;
								destRect.right = getLeft() + oneSquare * i + oneSquare;

								canvas.drawBitmap(b, null, destRect, albumPaint);
							}
							}
						}				
					}
				} else {
					// Reached for zero to three covers. This includes one or two covers on a
					// tablet, or with a null entry. It uses side-by-side placement with no width
					// check.
					for(int i = 0; i < albumList.size(); i++) {

						Bitmap b = albumList.get(i);
						if(b != null && !b.isRecycled()) { 

						if(b != null && !b.isRecycled()) {
							destRect.left = getLeft() + oneSquare * i;
							destRect.right = getLeft() + oneSquare * i + oneSquare;

							canvas.drawBitmap(b, null, destRect, albumPaint);
						}
						}
					}
				}
			}		
		}
	}
	
	/**
	 * Multiplies by densityDpi / 160 and truncates. convertDiptoPix multiplies by the density
	 * float and rounds half up instead.
	 */
	public int convertDpToPixel(float dp){
	    return (int) (dp * ((float)getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));       
	}

	/**
	 * Passing null clears the drawing on the next redraw.
	 */
	public void setAlbums(List<Bitmap> albumList) {
		this.albumList = albumList;
		invalidate();
	}
	
	public float getDensity() {
		final float scale = getResources().getDisplayMetrics().density;
		return scale;
	}
	
	public int convertDiptoPix(int dip) {
	    final float scale = getDensity();
	    return (int) (dip * scale + 0.5f);
	}

}
