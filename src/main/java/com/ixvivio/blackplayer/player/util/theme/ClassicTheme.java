/*
 * Supplies the classic look for the player controller: fixed ARGB colors, a layout resource, a
 * button selector and six button images. Each image getter returns a cached Drawable held by a
 * SoftReference. On a miss, it locks the shared instance, checks the cache again, and loads the
 * image from resources through the given Context. release() clears every reference, so the next
 * call to each getter loads its image again. The single instance comes from getTheme().
 */
package com.ixvivio.blackplayer.player.util.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvivio.blackplayer.R;

import java.lang.ref.SoftReference;

public class ClassicTheme implements ITheme {
	private static final String tag = "ClassicTheme";
	private static ClassicTheme instance;
	/**
	 * Soft references let the garbage collector drop an image under memory pressure. Getters treat
	 * a null reference and a cleared one the same way, as a miss.
	 */
	private SoftReference<Drawable> prevDrawable;
	private SoftReference<Drawable> nextDrawable;
	private SoftReference<Drawable> pausedDrawable;
	private SoftReference<Drawable> playDrawable;
	private SoftReference<Drawable> miniPausedDrawable;
	private SoftReference<Drawable> miniPlayDrawable;
	
	private ClassicTheme(){
	}
	
	/**
	 * Lazily creates the one instance on the first call, locking only while it may still be null.
	 */
	public static ClassicTheme getTheme(){
		if(instance == null){
			synchronized (ClassicTheme.class) {
				if(instance == null){
					instance = new ClassicTheme();
				}
			}
		}
		return instance;
	}
	
	@Override
	public int getControllerSelectedColor() {
		// Opaque ARGB color, since the top byte 0xFF is full alpha.
		return 0xFF006191;
	}



	@Override
	public int getControllerBackgroundColor() {
		return 0xFF000000;
	}

	@Override
	public int getControllerLayout() {
		return R.layout.fragment_controller;
	}

	@Override
	public Drawable getPlayDrawable(Context c) {
		Drawable d;
		// Fast path without locking when the cached image is still held.
		if(playDrawable != null && playDrawable.get() != null){
			d = playDrawable.get();
		} else {
			// Locks on the singleton and checks again, so two threads that miss at the same time
			// load the image only once.
			synchronized (instance) {
				// Logs at error level on every miss of the play image.
				Log.e(tag, "Play image was not in memory, fetching from disk");
				if(playDrawable != null && playDrawable.get() != null){
					d = playDrawable.get();
				} else {
					// Loads the image through the caller's Context and caches it softly for later
					// calls.
					d = c.getResources().getDrawable(R.drawable.btn_music_play_src);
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
					d = c.getResources().getDrawable(R.drawable.btn_music_paused_src);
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
					d = c.getResources().getDrawable(R.drawable.btn_notification_next);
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
					d = c.getResources().getDrawable(R.drawable.btn_notification_prev);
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
					d = c.getResources().getDrawable(R.drawable.btn_miniplayer_play_src);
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
					d = c.getResources().getDrawable(R.drawable.btn_miniplayer_paused_src);
					miniPausedDrawable = new SoftReference<Drawable>(d);
				}
			}
		}
		return d;
	}

	@Override
	public boolean showDivider() {
		return true;
	}
	@Override
	public void release() {
		// Clearing empties each reference but keeps the reference object, so getters see get()
		// return null and reload.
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
		return 0xFF073552;
	}
	
	@Override
	public Drawable getBackgroundSelector(Context c) {
		// Not cached; every call goes to the resources.
		return c.getResources().getDrawable(R.drawable.selector_controllerbuttons);
	}
}
