package com.ixvivio.blackplayer.player.util.deprecated;

import android.view.View;

/**
 *  Callback for clicks on an overflow element
 */
public interface OnOverflowClickListener {
	/**
	 * Receives the location value and the view that was clicked.
	 */
	public void onOverflowClick(int location, View v);
}
