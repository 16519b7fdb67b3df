/*
 * Contract for a player theme: colors come back as ARGB ints, the layout as a resource id, and
 * drawables load through the Context given, while release() drops any cached images.
 */
package com.ixvivio.blackplayer.player.util.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface ITheme {
	int getControllerSelectedColor();
	int getControllerBackgroundColor();
	int getControllerLayout();
	Drawable getPlayDrawable(Context c);
	Drawable getPausedDrawable(Context c);
	Drawable getNextDrawable(Context c);
	Drawable getPrevDrawable(Context c);
	Drawable getMiniPlayDrawable(Context c);
	Drawable getMiniPausedDrawable(Context c);
	boolean showDivider();
	void release();
	int getSlidingMenuBackgroundColor(Context c);
	Drawable getBackgroundSelector(Context c);
}
