package com.ixvivio.blackplayer.player.activities;

import android.os.Bundle;
import android.util.Log;

import com.ixvivio.blackplayer.player.fragments.AlbumDetailsFragment;

/**
 * Shows the details of the album given in the intent extra "Album" through
 * {@link AlbumDetailsFragment}, which reads the extra from this activity's intent.
 */
public class AlbumDetailsActivity extends BlackPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs the album; without it there is nothing to show.
		if (getIntent().getSerializableExtra("Album") == null) {
			Log.e("AlbumDetailsActivity", "No album was added when starting the activity, calling finish().");
			finish();
			return;
		}
		// On a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new AlbumDetailsFragment()).commit();
		}
	}
}
