/*
 * Supplies the futuristic look for the player controller: fixed ARGB colors, its own controller
 * layout, a button selector and six button images. Each image getter returns a Drawable held by a
 * SoftReference. On a miss, it locks the shared instance, checks the cache again and loads the
 * image from resources through the given Context. release() clears all six references, so the next
 * call to each getter reloads its image. The single instance comes from getTheme().
 */
package com.ixvivio.blackplayer.player.util.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvivio.blackplayer.R;

import java.lang.ref.SoftReference;

public class FuturisticTheme implements ITheme {
	private static final String tag = "Classic Theme";
	private static FuturisticTheme instance;
	/**
	 * Soft caches that the garbage collector may empty under memory pressure. Getters treat a null
	 * reference and a cleared one alike, as a miss.
	 */
	private SoftReference<Drawable> prevDrawable;
	private SoftReference<Drawable> nextDrawable;
	private SoftReference<Drawable> pausedDrawable;
	private SoftReference<Drawable> playDrawable;
	private SoftReference<Drawable> miniPausedDrawable;
	private SoftReference<Drawable> miniPlayDrawable;
	
	private FuturisticTheme() {

	}

	/**
	 * Creates the one instance on the first call, locking only while it may still be null.
	 */
	public static FuturisticTheme getTheme() {
		if (instance == null) {
			synchronized (FuturisticTheme.class) {
				if (instance == null) {
					instance = new FuturisticTheme();
				}
			}
		}
		return instance;
	}

	@Override
	public int getControllerSelectedColor() {
		return 0xFF006191;
	}

	@Override
	public int getControllerBackgroundColor() {
		// Opaque ARGB color; the top byte 0xFF is full alpha.
		return 0xFF070707;
	}

	@Override
	public int getControllerLayout() {
		return R.layout.fragment_controller_fut;
	}

	@Override
	public Drawable getPlayDrawable(Context c) {
		Drawable d;
		// Returns the cached image without locking while it is still held.
		if(playDrawable != null && playDrawable.get() != null){
			d = playDrawable.get();
		} else {
			// Locks on the singleton and checks again, so that threads missing together load the
			// image once.
			synchronized (instance) {
				// Logs at error level each time the play image has to be loaded.
				Log.e(tag, "Play image was not in memory, fetching from disk");
				if(playDrawable != null && playDrawable.get() != null){
					d = playDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_fut_play_src);
					playDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public Drawable getPausedDrawable(Context c) {
		Drawable d;
		if(pausedDrawable != null && pausedDrawable.get() != null){
			d = pausedDrawable.get();
		} else {
			synchronized (instance) {
				if(pausedDrawable != null && pausedDrawable.get() != null){
					d = pausedDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_fut_paused_src);
					pausedDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public Drawable getNextDrawable(Context c) {
		Drawable d;
		if(nextDrawable != null && nextDrawable.get() != null){
			d = nextDrawable.get();
		} else {
			synchronized (instance) {
				if(nextDrawable != null && nextDrawable.get() != null){
					d = nextDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_fut_next_src);
					nextDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public Drawable getPrevDrawable(Context c) {
		Drawable d;
		if(prevDrawable != null && prevDrawable.get() != null){
			d = prevDrawable.get();
		} else {
			synchronized (instance) {
				if(prevDrawable != null && prevDrawable.get() != null){
					d = prevDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_fut_prev_src);
					prevDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public Drawable getMiniPlayDrawable(Context c) {
		Drawable d;
		if(miniPlayDrawable != null && miniPlayDrawable.get() != null){
			d = miniPlayDrawable.get();
		} else {
			synchronized (instance) {
				if(miniPlayDrawable != null && miniPlayDrawable.get() != null){
					d = miniPlayDrawable.get();
				} else {
					// Uses the same resource as getPlayDrawable but keeps its own cache, so the
					// image may be loaded twice.
					d = c.getResources().getDrawable(R.drawable.btn_fut_play_src);
					miniPlayDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public Drawable getMiniPausedDrawable(Context c) {
		Drawable d;
		if(miniPausedDrawable != null && miniPausedDrawable.get() != null){
			d = miniPausedDrawable.get();
		} else {
			synchronized (instance) {
				if(miniPausedDrawable != null && miniPausedDrawable.get() != null){
					d = miniPausedDrawable.get();
				} else {
					d = c.getResources().getDrawable(R.drawable.btn_fut_minipaused_src);
					miniPausedDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public boolean showDivider() {
		// This theme asks for the divider to be hidden.
		return false;
	}
	@Override
	public void release() {
		// Clears each reference without removing it, so every getter's get() check fails and the
		// next call reloads.
		synchronized (instance) {
			if(prevDrawable != null)
				prevDrawable.clear();
			if(nextDrawable != null)
				nextDrawable.clear();
			if(pausedDrawable != null)
				pausedDrawable.clear();
			if(playDrawable != null)
				playDrawable.clear();
			if(miniPausedDrawable != null)
				miniPausedDrawable.clear();
			if(miniPlayDrawable != null)
				miniPlayDrawable.clear();
		}
	}
	
	@Override
	public int getSlidingMenuBackgroundColor(Context c) {
		return 0xFF002540;
	}

	@Override
	public Drawable getBackgroundSelector(Context c) {
		// Uncached; each call goes to the resources.
		return c.getResources().getDrawable(R.drawable.selector_controllerbuttons);
	}
}
