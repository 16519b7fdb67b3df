/*
 * Stand-in for the SlidingMenu library's ActionBarSherlock activity
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity), which no registry serves.
 * Written from this project's calls: the activity's content goes into the content slot of a
 * SlidingMenu, the view given to setBehindContentView into its menu slot, and the SlidingMenu
 * becomes the window's content through ActionBarSherlock's own setContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null)
			mSlidingMenu = new SlidingMenu(this);
		return mSlidingMenu;
	}

	/** Inflates a layout with a frame as parent, so the root keeps its layout parameters. */
	private View inflate(int layoutResID) {
		return getLayoutInflater().inflate(layoutResID, new FrameLayout(this), false);
	}

	@Override
	public void setContentView(int layoutResID) {
		View v = inflate(layoutResID);
		setContentView(v, v.getLayoutParams());
	}

	@Override
	public void setContentView(View v) {
		setContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View v, LayoutParams params) {
		SlidingMenu sm = getSlidingMenu();
		sm.setContent(v, params);
		if (sm.getParent() == null)
			super.setContentView(sm, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(int layoutResID) {
		View v = inflate(layoutResID);
		setBehindContentView(v, v.getLayoutParams());
	}

	public void setBehindContentView(View v) {
		setBehindContentView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindContentView(View v, LayoutParams params) {
		getSlidingMenu().setMenu(v, params);
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}
}
