/*
 * Draws a strip of header titles that slides sideways as a page pager scrolls and turns taps on
 * the titles into header clicks. setPagePosition stores the current page index and the scroll
 * offset past it, then requests a redraw. draw places the previous title, the current one and up
 * to four following titles, each after the measured widths of those before it, and shifts them all
 * left by the offset. onTouch maps the touch x to one of those titles by the same running widths:
 * it highlights the title on down, and on up it clears the highlight and reports the title's
 * offset from currentPosition. pageList, currentPosition, pagePosition and pressedPosition are
 * shared by drawing and touch handling.
 */
package com.ixvivio.blackplayer.player.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixvivio.blackplayer.R;

import java.util.ArrayList;
import java.util.List;

/** Custom view that slides its header titles along with the page position */
public class SlidingTextView extends View implements View.OnTouchListener{
	
	/** Interface definition for a callback to be invoked when a header text item of sliding tab is clicked.*/
	public interface OnHeaderClickListener {
        /** Called when a header text item of sliding tab has been clicked. */
        public void onHeaderClick(View view, int position);
    }
    
	private static final String tag = "SlidingTextView";
	private Paint selectedPaint = new Paint();
	private Paint unselectedPaint = new Paint();
	private Paint pressedPaint = new Paint();
	/**
	 * Fraction of the scroll past currentPosition, as given to setPagePosition. draw slides the
	 * titles by this fraction of a title width and moves the white highlight to the next title
	 * once it passes 0.85.
	 */
	private float pagePosition;
	private float textSize;
	private int currentPosition;
	private int textSpacing = 0;
	private List<String> pageList;
	private OnHeaderClickListener mListener;
	/**
	 * Absolute index in pageList of the title being touched, drawn in pressedPaint; -1 means no
	 * title is pressed.
	 */
	private int pressedPosition = -1;
	
	public SlidingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SlidingTextView(Context context) {
		super(context);
		init();
	}
	
	/** Register a callback to be invoked when one of the items is clicked
	 * @param listener to register */
	public void setOnHeaderClickListener(OnHeaderClickListener listener){
		this.mListener = listener;
	}
	
	private void init(){
		// The view listens to its own touches, so every touch on it goes through onTouch below.
		setOnTouchListener(this);
		final Typeface tf = TypefaceResources.getBold(getContext());
		this.textSize = getResources().getDimensionPixelSize(R.dimen.header_fontsize);
		// The gap between titles is a third of the header font size in pixels, truncated to whole
		// pixels by integer division.
		this.textSpacing = (int) (getResources().getDimensionPixelSize(R.dimen.header_fontsize) / 3);
		
		this.pageList = new ArrayList<String>();
		
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setTextSize(textSize);
		selectedPaint.setTypeface(tf);
		
		unselectedPaint.setColor(0xFF666666);
		unselectedPaint.setAntiAlias(true);
		unselectedPaint.setStyle(Paint.Style.FILL);
		unselectedPaint.setTextSize(textSize);
		unselectedPaint.setTypeface(tf);
		
		pressedPaint.setColor(getResources().getColor(R.color.very_dark_holo));
		pressedPaint.setAntiAlias(true);
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setTextSize(textSize);
		pressedPaint.setTypeface(tf);
		
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Every title is drawn with its baseline textSize pixels below getTop(), starting from
		// getLeft() plus the widths of the titles before it.
		super.draw(canvas);
		if(!pageList.isEmpty()){
			float translateX = 0;
			
			// With the current title 100 px wide, a 10 px gap and pagePosition 0.5, translateX is
			// -55, so the next title, normally at 110, sits at 55; at 1.0 it would reach
			// getLeft().
			if(pagePosition < 1){
				translateX = -pagePosition * ((pixelLength(pageList.get(currentPosition)) + textSpacing));
			} else if(currentPosition != 0){
				translateX = -pagePosition *((pixelLength(pageList.get(currentPosition - 1)) +textSpacing ));
			}
			
			// The current title stays white until the offset reaches 0.85 and turns grey from then
			// on, unless it is pressed.
			if(pagePosition < 0.85f){
				
				if(currentPosition == pressedPosition){
					canvas.drawText(pageList.get(currentPosition),  getLeft() + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(pageList.get(currentPosition),  getLeft() + translateX, getTop() + textSize, selectedPaint);
				}
			} else {
				if(currentPosition == pressedPosition){
					canvas.drawText(pageList.get(currentPosition),  getLeft() + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(pageList.get(currentPosition),  getLeft() + translateX, getTop() + textSize, unselectedPaint);
				}
			}
			String text;
			
			// The previous title ends one gap to the left of the current title's start, so it
			// slides into view as translateX moves.
			if(currentPosition != 0){
				text = pageList.get(currentPosition - 1);
				
				if(currentPosition - 1 == pressedPosition){
					canvas.drawText(text, getLeft() - pixelLength(text) - textSpacing + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(text, getLeft() - (pixelLength(text)) - textSpacing + translateX, getTop() + textSize, unselectedPaint);
				}
			}
			
			if(currentPosition + 1 < pageList.size()){
				text = pageList.get(currentPosition + 1);
				
				// The next title turns white only when the offset is strictly above 0.85. At
				// exactly 0.85, both it and the current title are grey.
				if(pagePosition > 0.85f){
					if(currentPosition + 1 == pressedPosition){
						canvas.drawText(text, getLeft() + pixelLength(pageList.get(currentPosition)) + textSpacing + translateX, getTop() + textSize, pressedPaint);
					} else {
						canvas.drawText(text, getLeft() + pixelLength(pageList.get(currentPosition)) + textSpacing + translateX, getTop() + textSize, selectedPaint);
					}
				} else {
					if(currentPosition + 1 == pressedPosition){
						canvas.drawText(text, getLeft() + pixelLength(pageList.get(currentPosition)) + textSpacing + translateX, getTop() + textSize, pressedPaint);
					} else {
						canvas.drawText(text, getLeft() + pixelLength(pageList.get(currentPosition)) + textSpacing + translateX, getTop() + textSize, unselectedPaint);
					}
				}
			}
			
			// The second title after the current one starts after two title widths and two gaps.
			if(currentPosition + 2 < this.pageList.size()){
				text = pageList.get(currentPosition + 2);
				if(currentPosition + 2 == pressedPosition){
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + 2 * textSpacing + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + 2 * textSpacing + translateX, getTop() + textSize, unselectedPaint);
				}
			}
			// The third follower starts after three widths and three gaps.
			if(currentPosition + 3 < this.pageList.size()){
				text = pageList.get(currentPosition + 3);
				if(currentPosition + 3 == pressedPosition){
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + (pixelLength(pageList.get(currentPosition + 2))) + 2*textSpacing + textSpacing + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + (pixelLength(pageList.get(currentPosition + 2))) + 2*textSpacing + textSpacing + translateX, getTop() + textSize, unselectedPaint);
				}
			}
			// The fourth follower starts after four widths and four gaps; titles further along are
			// never drawn.
			if(currentPosition + 4 < this.pageList.size()){
				text = pageList.get(currentPosition + 4);
				if(currentPosition + 4 == pressedPosition){
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + (pixelLength(pageList.get(currentPosition + 2))) + (pixelLength(pageList.get(currentPosition + 3))) + 2*textSpacing + 2* textSpacing + translateX, getTop() + textSize, pressedPaint);
				} else {
					canvas.drawText(text, getLeft() + (pixelLength(pageList.get(currentPosition))) + (pixelLength(pageList.get(currentPosition + 1))) + (pixelLength(pageList.get(currentPosition + 2))) + (pixelLength(pageList.get(currentPosition + 3))) + 2*textSpacing + 2* textSpacing + translateX, getTop() + textSize, unselectedPaint);
				}
			}
		}
	}
	
	/**
	 * Both values are taken as given, with no range check, so draw relies on currentPosition being
	 * a valid index into pageList.
	 */
	public void setPagePosition(int currentPosition, float pagePosition){
		this.pagePosition = pagePosition;
		this.currentPosition = currentPosition;
		this.invalidate();
	}
	
	public float getPagePostion(){
		return this.pagePosition;
	}
	
	/** DO NOT USE* */
	@Deprecated
	public void setCurrentPosition(int position){
		// Indices outside the list are ignored. A valid one is logged at error level and triggers
		// a redraw.
		if(position >= 0 && position < this.pageList.size()){ 
			this.currentPosition = position;
			Log.e(tag, "New position: " + position);
			this.invalidate();
		}
	}

	private float pixelLength(String text){
		// All three paints share the same size and bold typeface, so a width measured with
		// selectedPaint holds for whichever paint draws the text.
		return selectedPaint.measureText(text);
	}

	public void setPageList(List<String> list){
		// A null list becomes an empty one, so draw and onTouch can call isEmpty() without a null
		// check.
		if(list == null){
			list = new ArrayList<String>();
		}
		// The caller's list is kept rather than copied, so later changes to it show on the next
		// redraw. The position returns to the first page.
		this.pageList = list;
		this.currentPosition = 0;
		this.invalidate();
	}
	
	public List<String> getPageList(){
		// Returns the stored list itself, not a copy.
		return this.pageList;
	}
	
	public int getCurrentPosition() {
		return this.currentPosition;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no listener the touch is left unhandled, so no title is ever highlighted.
		if(mListener != null){
			if(pageList.isEmpty() || pageList == null){
				return false;
			}
		
			// A cancelled gesture drops the highlight without reporting a click.
			if(event.getAction() == MotionEvent.ACTION_CANCEL){
				pressedPosition = -1;
				invalidate();
				return false;
			}

			// Hit regions use the running title widths with no translateX: with widths 100, 80 and
			// 120 and a 10 px gap, x up to 100 is the current title, up to 200 is the next, and up
			// to 330 is the one after.
			if(event.getX() <= getLeft() + pixelLength(pageList.get(currentPosition))){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// Down only highlights the title; moves inside a region return true and change
					// nothing.
					pressedPosition = currentPosition;
					invalidate();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					pressedPosition = -1;
					invalidate();
					// The reported position is the offset from currentPosition, 0 to 4, not the
					// index in pageList.
					mListener.onHeaderClick(this, 0);
				}
				return true;
			}
			if(currentPosition + 1 < pageList.size()){
				// The second region ends after two widths plus two gaps.
				if(event.getX() <= getLeft() + pixelLength(pageList.get(currentPosition)) + pixelLength(pageList.get(currentPosition + 1)) + 2 * textSpacing){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						pressedPosition = currentPosition + 1;
						invalidate();
					} else if(event.getAction() == MotionEvent.ACTION_UP){
						pressedPosition = -1;
						invalidate();
						mListener.onHeaderClick(this, 1);
					}
					return true;
				}
				
			}
			if (currentPosition + 2 < pageList.size()){
				// The third region ends after three widths plus three gaps.
				if(event.getX() <= getLeft() + pixelLength(pageList.get(currentPosition)) + pixelLength(pageList.get(currentPosition + 1)) + pixelLength(pageList.get(currentPosition + 2)) + 3 * textSpacing){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						pressedPosition = currentPosition + 2;
						invalidate();
					} else if(event.getAction() == MotionEvent.ACTION_UP){
						pressedPosition = -1;
						invalidate();
						mListener.onHeaderClick(this, 2);
					}
					return true;
				}
			}
			if(currentPosition + 3 < pageList.size()){
				// The fourth region ends after four widths plus four gaps.
				if(event.getX() <= getLeft() + pixelLength(pageList.get(currentPosition)) + pixelLength(pageList.get(currentPosition + 1)) + pixelLength(pageList.get(currentPosition + 2)) + pixelLength(pageList.get(currentPosition + 3)) + 4 * textSpacing){
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						pressedPosition = currentPosition + 3;
						invalidate();
					} else if(event.getAction() == MotionEvent.ACTION_UP){
						pressedPosition = -1;
						invalidate();
						mListener.onHeaderClick(this, 3);
					}
					return true;
				}
			}
			// The fifth title has no right edge: any touch past the fourth region counts as a
			// touch on it whenever it exists.
			if(currentPosition + 4 < pageList.size()){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					pressedPosition = currentPosition + 4;
					invalidate();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					pressedPosition = -1;
					invalidate();
					mListener.onHeaderClick(this, 4);
				}
				return true;
			}
			// A finger lifted beyond every region still clears a highlight set by an earlier down.
			if(event.getAction() == MotionEvent.ACTION_UP){
				pressedPosition = -1;
				invalidate();
			}
		}
		return false;
	}
}
