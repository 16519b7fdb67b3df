/*
 * Supplies the stock controller theme as one lazily created shared object. getTheme builds the
 * instance, and each image getter loads its drawable from app resources on first use and keeps it
 * behind a SoftReference, so the garbage collector may reclaim it under memory pressure. On a
 * miss, a getter locks on the singleton and re-checks before loading, so threads that race on a
 * miss usually load only once. release clears the cached images under the same lock, and the next
 * getter call reloads from resources. The constructor is private, so instance is set before any
 * instance method can run, and the lock target is never null.
 */
package com.ixvivio.blackplayer.player.util.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvivio.blackplayer.R;

import java.lang.ref.SoftReference;

public class StockTheme implements ITheme {
	/**
	 * Set only by getTheme. It is also the monitor that guards cache misses and release.
	 */
	private static StockTheme instance;
	
	/**
	 * Each reference caches one loaded image. A null field and a cleared referent both mean the
	 * next getter loads the image again.
	 */
	private SoftReference<Drawable> prevDrawable;
	private SoftReference<Drawable> nextDrawable;	
	private SoftReference<Drawable> pausedDrawable;
	private SoftReference<Drawable> playDrawable;
	private SoftReference<Drawable> miniPausedDrawable;
	private SoftReference<Drawable> miniPlayDrawable;
	
	/**
	 * Clears the referents but keeps the SoftReference objects, so getters see get() == null and
	 * reload. Drawables already returned stay reachable through whoever holds them.
	 */
	@Override
	public void release() {
		synchronized (instance) {
			if (prevDrawable != null) {
				prevDrawable.clear();
			}
			if (nextDrawable != null) {
				nextDrawable.clear();			
			}	
			if (pausedDrawable != null) {
				pausedDrawable.clear();
			}
			if (playDrawable != null) {
				playDrawable.clear();
			}
			if (miniPausedDrawable != null) {
				miniPausedDrawable.clear();
			}
			if (miniPlayDrawable != null) {
				miniPlayDrawable.clear();
			}
		}
	}

	private StockTheme() {		
	}
	
	/**
	 * The outer test skips the class lock once the object exists. The inner test stops a thread
	 * that waited on the lock from building a second instance.
	 */
	public static StockTheme getTheme() {
		if (instance == null) {
			synchronized (StockTheme.class) {
				if (instance == null)
					instance = new StockTheme();
			}
		}
		return instance;
	}
	
	private static final String tag = "StockTheme";
	
	public int getControllerLayout() {
		return R.layout.fragment_controller_stock;
	}
	
	/**
	 * The first check needs no lock. On a miss, the method re-checks inside the lock because
	 * another thread may have loaded the image meanwhile. Only this getter logs the miss, and it
	 * logs at error level.
	 */
	public Drawable getPlayDrawable(Context c) {
		Drawable d;
		if (playDrawable != null && playDrawable.get() != null) {			
			d = playDrawable.get();
		} else {
			synchronized (instance) {
				Log.e(tag, "Play image was not in memory, fetching from disk");
				if (playDrawable != null && playDrawable.get() != null) {
					d = playDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_play);
					playDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}
	
	/**
	 * Same double-checked cache as getPlayDrawable, loading btn_stock_pause, with no log line.
	 */
	public Drawable getPausedDrawable(Context c) {
		Drawable d;
		if (pausedDrawable != null && pausedDrawable.get() != null) {			
			d = pausedDrawable.get();
		} else {
			synchronized (instance) {
				if (pausedDrawable != null && pausedDrawable.get() != null) {
					d = pausedDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_pause);
					pausedDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}
	
	public Drawable getNextDrawable(Context c) {
		Drawable d;
		if (nextDrawable != null && nextDrawable.get() != null) {			
			d = nextDrawable.get();
		} else {
			synchronized (instance) {
				if (nextDrawable != null && nextDrawable.get() != null) {
					d = nextDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_next);
					nextDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}
	
	public Drawable getPrevDrawable(Context c) {
		Drawable d;
		if (prevDrawable != null && prevDrawable.get() != null) {			
			d = prevDrawable.get();
		} else {
			synchronized (instance) {
				if (prevDrawable != null && prevDrawable.get() != null) {
					d = prevDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_prev);
					prevDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}
	
	
	/**
	 * Loads the same resource as getPlayDrawable but caches it in its own reference. Clearing or
	 * reloading one cache does not touch the other.
	 */
	@Override
	public Drawable getMiniPlayDrawable(Context c) {
		Drawable d;
		if (miniPlayDrawable != null && miniPlayDrawable.get() != null) {			
			d = miniPlayDrawable.get();
		} else {
			synchronized (instance) {
				if (miniPlayDrawable != null && miniPlayDrawable.get() != null) {
					d = miniPlayDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_play);
					miniPlayDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	/**
	 * Shares its resource with getPausedDrawable, but keeps its own cache.
	 */
	@Override
	public Drawable getMiniPausedDrawable(Context c) {
		Drawable d;
		if (miniPausedDrawable != null && miniPausedDrawable.get() != null) {			
			d = miniPausedDrawable.get();
		} else {
			synchronized (instance) {
				if (miniPausedDrawable != null && miniPausedDrawable.get() != null) {
					d = miniPausedDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_stock_pause);
					miniPausedDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	/**
	 * Not cached: each call loads the selector from resources again.
	 */
	public Drawable getBackgroundSelector(Context c) {
		return c.getResources().getDrawable(R.drawable.selector_controllerbuttons);
	}
	@Override
	public boolean showDivider() {
		return false;
	}
	/**
	 * Returns a fixed color and ignores the Context argument.
	 */
	@Override
	public int getSlidingMenuBackgroundColor(Context c) {
		return 0xff041012;
	}

	@Override
	public int getControllerSelectedColor() {
		return 0xff006191;
	}

	@Override
	public int getControllerBackgroundColor() {
		return 0xff090909;
	}
}
