/*
 * Lets the pager claim rightward drags made across the play queue list instead of leaving them to
 * the list. When a drag over the list moves further right than vertically, the pager intercepts
 * it; otherwise the standard ViewPager decision applies.
 */
package com.ixvivio.blackplayer.player.util.deprecated;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvivio.blackplayer.R;

/**
 * ViewPager that intercepts rightward horizontal swipes made over the play queue list.
 */
public class CompatibleViewPager extends ViewPager {
	private float lastX = 0;
	private float lastY = 0;
	private int viewResId = 0;
	public CompatibleViewPager(Context context) {
		super(context);
	}
	public CompatibleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Any positive id switches the interception on; zero keeps plain ViewPager behavior.
	 */
	public void setViewResId(int id) {
		viewResId = id;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(viewResId > 0) {
			View root = this.findViewById(R.id.list_playqueue);
			if(root != null) {
				Rect hitRect = new Rect();
				root.getHitRect(hitRect);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					lastX = event.getX();
					lastY = event.getY();
				}
				if(hitRect.contains((int) event.getX(), (int)event.getY())) {
					// Decide if we scroll horizontal/vertical
					if(lastX < event.getX()) {
						if(Math.abs(lastX - event.getX()) > Math.abs(lastY - event.getY())) {
							lastX = event.getX();
							lastY = event.getY();
							return true;
						}
					}
				}
				else {
					// Outside the list the reference point follows the finger, so a drag entering
					// the list is measured from its entry point.
					lastX = event.getX();
					lastY = event.getY();
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}
	
	

}
