/*
 * Puts AboutFragment into the activity's content view.
 */
package com.ixvivio.blackplayer.player.activities;

import android.os.Bundle;

import com.ixvivio.blackplayer.player.fragments.AboutFragment;

/**
 * Opened from the settings; shows the About page.
 */
public class AboutActivity extends BlackPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new AboutFragment()).commit();
		}
	}
}
