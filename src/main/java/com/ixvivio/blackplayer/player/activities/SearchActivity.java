/*
 * A search screen over the music library. Each non-empty edit of the text field is passed to a
 * SearchListAdapter, which fills the result list and reports status through the info label. A tap
 * either plays the item or opens its detail screen, depending on the play-on-click setting, and a
 * long press opens a dialog chosen by item type. The query is saved to shared preferences on
 * destroy and restored, fully selected, on create.
 */
package com.ixvivio.blackplayer.player.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.SearchListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class SearchActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private SearchListAdapter adapter;
	private EditText tvSearchField;
	/**
	 * Read from the "library_backonsearch" preference; when true, onItemClick finishes the screen
	 * after handling a selected item.
	 */
	private boolean finishOnSelect;
	private TextView tvInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Suppresses the enter animation; onPause does the same for the exit so the screen appears
		// and disappears without a transition.
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_search);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		finishOnSelect = sp.getBoolean("library_backonsearch", false);

		getSupportActionBar().hide();
		tvInfo = (TextView) findViewById(R.id.tv_searchmusic_info);
		tvInfo.setTypeface(TypefaceResources
				.getRegular(SearchActivity.this));
		tvSearchField = (EditText) findViewById(R.id.tv_searchmusic_textsearch);

		ImageView imgClose = (ImageView) findViewById(R.id.btn_searchmusic_close);
		imgClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		tvSearchField.setTypeface(TypefaceResources
				.getRegular(SearchActivity.this));
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.background_black));

		// Gives the shared MusicController the system audio manager before any item on this screen
		// can start playback.
		MusicController.getInstance()
				.setAudioManager(
						(AudioManager) getSystemService(Context.AUDIO_SERVICE));

		ListView lvResult = (ListView) findViewById(R.id.lv_searchmusic_musiclist);

		tvSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// An empty field skips the search, so clearing the text leaves the previous
				// results in the list.
				if (s.length() > 0)
					adapter.search(s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The adapter must exist before the restored query is set below, because setText fires
		// onTextChanged, which calls adapter.search; an empty saved query triggers no search.
		adapter = new SearchListAdapter(SearchActivity.this, true, tvInfo);

		lvResult.setAdapter(adapter);
		lvResult.setSmoothScrollbarEnabled(false);
		lvResult.setFastScrollEnabled(true);

		lvResult.setOnItemClickListener(this);
		lvResult.setOnItemLongClickListener(this);

		String lastSearch = sp.getString("last_search", "");

		tvSearchField.setText(lastSearch);
		// Selecting the restored query lets the first keystroke replace it instead of appending to
		// it.
		tvSearchField.selectAll();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_server_search:
			tvSearchField.requestFocus();
			adapter.search(tvSearchField.getText().toString());
			break;

		case R.id.menu_server_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		default:
			break;
		}
		// Always defers to the superclass, even for handled items, and returns its result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// commit writes synchronously, so onCreate can read the query back as "last_search" the
		// next time the screen opens.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_search", tvSearchField.getText().toString()).commit();
		
		if (adapter != null) {
			// The null check covers a destroy that happens before onCreate has built the adapter.
			adapter.release();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// Type codes map to classes through the casts below: 3 album, 2 artist, 1 song, 8
		// playlist. A song plays without clearing the queue in either mode.
		AbstractMusic music = (AbstractMusic) adapter.getItem(pos);
		if (music != null) {
			if (BlackPlayer.playOnClick(this)) { // Play on click is enabled
				if (music.getType() == 3) {
					MusicHelpers.playAlbumList(this, (Album) music);
				} else if (music.getType() == 2) {
					ArtistHelpers.playArtist(this, music.getId());
				} else if (music.getType() == 1) {
					MusicHelpers.playSongWithoutClearingQueue(music.getId(),
							music.getData(), this);
				} else if (music.getType() == 4) {
					// Type 4 returns before the finishOnSelect check, so this screen stays open
					// for it.
					return;
				} else if (music.getType() == 8) {
					PlaylistHelpers.playPlaylist(this, music.getId());
				}
			} else { // Play on click is disabled
				// With play on click off, albums, artists and playlists open their detail
				// activities instead of playing.
				if (music.getType() == 3) {
					Album a = (Album) music;
					MusicHelpers.showAlbumDetailsActivity(a, this);
				} else if (music.getType() == 2) {
					Artist a = (Artist) music;
					MusicHelpers.showArtistDetailsActivity(a, this);
				} else if (music.getType() == 1) {
					MusicHelpers.playSongWithoutClearingQueue(music.getId(),
							music.getData(), this);
				} else if (music.getType() == 8) {
					Playlist p = (Playlist) music;
					PlaylistHelpers.showPlaylistDetailsActivity(p, this);
				}
			}
			if (finishOnSelect)
				finish();
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {

		boolean consumed = true;

		AbstractMusic music = (AbstractMusic) adapter.getItem(pos);
		if (music.getType() == 3) {
			Album a = (Album) music;
			DialogHelpers.showAlbumDialog(a, this);
		} else if (music.getType() == 2) {
			Artist a = (Artist) music;
			DialogHelpers.showArtistDialog(a, this);
		} else if (music.getType() == 1) {
			Song s = (Song) music;
			DialogHelpers.showSongDialog(s, this);
		} else if (music.getType() == 8) {
			Playlist p = (Playlist) music;
			DialogHelpers.showPlaylistDialog(p, this);
		} else {
			// Types other than 1, 2, 3 and 8 report the long press as not consumed, so the list
			// may still treat it as an ordinary click.
			consumed = false;
		}
		return consumed;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics failures are logged and swallowed so they cannot break the activity lifecycle.
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			Log.e("SearchActivity", "Error with Analytics", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 4252 refreshes the list, redrawing rows from
		// the adapter's current data.
		if (requestCode == 4252) {
			if (resultCode == RESULT_OK) {

				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			Log.e("SearchActivity", "Error with Analytics", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		
		// Back finishes the screen explicitly and still passes the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
