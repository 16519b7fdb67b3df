/*
 * Draws all header titles at once, each in an equal-width section across the view, and turns taps
 * on them into header clicks. setPagePosition sets the current index and scroll offset and
 * requests a redraw. draw makes the current title white until the offset reaches 0.85, then makes
 * the next title white instead. onTouch computes the same sections, starting at the current
 * title's section, highlights the touched title on down, and on up clears it and reports the
 * offset 0 to 3 from currentPosition.
 */
package com.ixvivio.blackplayer.player.util.view;

import android.annotation.SuppressLint;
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

/** Custom view that draws tab header titles evenly spaced, highlighting the current page */
public class TabHeaderTextView extends View implements View.OnTouchListener{
	
    /** Interface definition for a callback to be invoked when a header text item of sliding tab is clicked.*/
    public interface OnHeaderClickListener {
        /** Called when a header text item of sliding tab has been clicked. */
        public void onHeaderClick(View view, int position);
    }
    
	private static final String tag = "SlidingTextView";
	private Paint selectedPaint = new Paint();
	private Paint unselectedPaint = new Paint();
	private Paint pressedPaint = new Paint();
	private float pagePosition;
	private float textSize;
	private int currentPosition;
	private int textSpacing = 0;
	private List<String> pageList;
	private OnHeaderClickListener mListener;
	private int pressedPosition = -1;
	
	public TabHeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TabHeaderTextView(Context context) {
		super(context);
		init();
	}
	
	/** Register a callback to be invoked when one of the items is clicked
	 * @param listener to register */
	public void setOnHeaderClickListener(OnHeaderClickListener listener){
		this.mListener = listener;
	}
	
	private void init(){
		setOnTouchListener(this);
		final Typeface tf = TypefaceResources.getBold(getContext());
		this.textSize = getResources().getDimensionPixelSize(R.dimen.header_fontsize);
		this.textSpacing = (int) (getResources().getDimensionPixelSize(R.dimen.header_fontsize) / 2);
		
		this.pageList = new ArrayList<String>();
		
		selectedPaint.setColor(Color.WHITE);
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setTextSize(textSize);
		selectedPaint.setTypeface(tf);
		
		unselectedPaint.setColor(0xFF777777);
		unselectedPaint.setAntiAlias(true);
		unselectedPaint.setStyle(Paint.Style.FILL);
		unselectedPaint.setTextSize(textSize);
		unselectedPaint.setTypeface(tf);
		
		pressedPaint.setColor(getResources().getColor(R.color.very_dark_holo));
		pressedPaint.setAntiAlias(true);
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setTextSize(textSize);
		pressedPaint.setTypeface(tf);
		
		invalidate();
		
	}
	
	@Override
	@SuppressLint("NewApi")
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(!pageList.isEmpty()){

			int pos = 0;
			for (String s : pageList) {
				float posX;
				// All three operands are ints, so the division truncates: width 1000, left padding
				// 10 and four titles give 990/4 = 247, placing titles at 10, 257, 504 and 751.
				final float sectionWidth = (getWidth() - getPaddingLeft()) / pageList.size();
				posX = getPaddingLeft() + sectionWidth * pos;
				
				if(currentPosition == pos){
					// The current title stays white while the offset is below 0.85 and turns grey
					// from 0.85 on.
					if(pagePosition < (0.85f)){
						canvas.drawText(s, posX,  getTop() + textSize, selectedPaint);
					} else {
						canvas.drawText(s, posX,  getTop() + textSize, unselectedPaint);
					}
				} else {
					// From an offset of 0.85 the next title is white. Here the boundary value
					// itself already switches the highlight.
					if(pagePosition >= 0.85f && pos == currentPosition+1){
						canvas.drawText(s, posX,  getTop() + textSize, selectedPaint);
					} else
						canvas.drawText(s, posX,  getTop() + textSize, unselectedPaint);
				}
				pos++;
			}
		}
	}
	
	/**
	 * Both values are stored unchecked, and the view redraws with them.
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
		// Out-of-range indices are ignored. A valid one is logged at error level and triggers a
		// redraw.
		if(position >= 0 && position < this.pageList.size()){ 
			this.currentPosition = position;
			Log.e(tag, "New position: " + position);
			this.invalidate();
		}
	}

	private float pixelLength(String text){
		return selectedPaint.measureText(text);
	}

	public void setPageList(List<String> list){
		if(list == null){
			// A null list becomes an empty one, and the caller's list is kept by reference. The
			// position resets to the first title.
			list = new ArrayList<String>();
		}
		this.pageList = list;
		this.currentPosition = 0;
		this.invalidate();
	}
	
	public List<String> getPageList(){
		return this.pageList;
	}
	
	public int getCurrentPosition() {
		return this.currentPosition;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Without a listener every touch is left unhandled.
		if(mListener != null){
			if(pageList.isEmpty() || pageList == null){
				return false;
			}
		
			// The hit regions are the evenly spaced sections the titles are drawn in, starting at
			// currentPosition; touches before it or past the fourth region return false.
			final float sectionWidth = (getWidth() - getPaddingLeft()) / pageList.size();
			// With the 247 px sections from draw, left padding 10 and currentPosition 1,
			// regionStart is 257; x up to 504 reports 0 and x up to 751 reports 1.
			final float regionStart = getPaddingLeft() + sectionWidth * currentPosition;
			if(event.getX() < regionStart){
				return false;
			}
			if(event.getX() <= regionStart + sectionWidth){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					pressedPosition = currentPosition;
					invalidate();
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					pressedPosition = -1;
					invalidate();
					// On up, the reported position is the offset from currentPosition, not the
					// list index.
					mListener.onHeaderClick(this, 0);
				}
				return true;
			}
			if(currentPosition + 1 < pageList.size()){
				if(event.getX() <= regionStart + 2 * sectionWidth){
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
				if(event.getX() <= regionStart + 3 * sectionWidth){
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
				if(event.getX() <= regionStart + 4 * sectionWidth){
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
		}
		// A touch past the last region, or with no listener, is not consumed.
		return false;
	}
}
