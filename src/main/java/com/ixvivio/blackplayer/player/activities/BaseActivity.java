/*
 * Base screen that hosts a sliding menu list. Whether the inflated layout has a menu_frame view
 * decides the mode: without one the menu slides in from behind and is toggled by the home button;
 * with one the list sits in that frame and sliding is turned off. It also applies immersive
 * fullscreen settings and records split mode and tablet status in static fields.
 */
package com.ixvivio.blackplayer.player.activities;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.player.fragments.SlidingmenuListFragment;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

@SuppressLint("NewApi")
public class BaseActivity extends SlidingFragmentActivity {
	protected SlidingmenuListFragment mFrag;
	private View mDecorView;
	/**
	 * These static fields are shared by all instances and overwritten on each onCreate, so they
	 * reflect the most recently created activity.
	 */
	public static boolean isInSplitMode, isTablet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Request the action bar overlay window feature
		requestWindowFeature(9L);
		
		super.onCreate(savedInstanceState);
		
		this.setTitle("");
		this.setContentView(R.layout.viewpager_miniplayer);
		
		// No menu_frame in the layout means slide-out mode. The menu_frame layout becomes the
		// behind view and the list fragment is placed into it.
		if(findViewById(R.id.menu_frame) == null){
			isInSplitMode = false;
			this.setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, new SlidingmenuListFragment())
			.commit();
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
	
		}else{
			// Split mode: the list fills the layout's own menu_frame, so the behind view is only
			// an empty placeholder.
			isInSplitMode = true;
			View v = new View(this);
			this.setBehindContentView(v);
			
			
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.menu_frame, new SlidingmenuListFragment())
			.commit();
			
			getSlidingMenu().setSlidingEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().showContent(false);
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int width = size.x;
			// The behind offset is set to the full display width in pixels, for example 1080 on a
			// 1080-pixel-wide screen.
			getSlidingMenu().setBehindOffset(width);
		}
		
		SlidingMenu sm = getSlidingMenu();

		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setFadeDegree(0.85f);
		// A scale of 0 keeps the behind view still while the content slides over it.
		sm.setBehindScrollScale(0.0f);

		mDecorView = getWindow().getDecorView();
		if (BlackPlayer.isImmersive(this)) {
			View v = findViewById(R.id.main_layout);
			v.setPadding(0, 0, 0, 0);
		}
		if (BlackPlayer.isImmersive(getApplicationContext())) {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		isTablet = BlackPlayer.isTablet(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are reapplied each time the window regains focus, for example after a dialog
		// closes.
		if (BlackPlayer.isImmersive && hasFocus) {
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The player menu is inflated only when the search-button setting is on. Otherwise the bar
		// gets only what super adds.
		if (BlackPlayer.showSearchButtonActionbar(this)) {
			com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.player_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle Actionbar Actions
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; toggle sliding menu
			if(!isInSplitMode){
				toggle();
			}
			return true;
			

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
