/*
 * Lists the device's audio tracks that match a search text and lets the user toggle each one in or
 * out of the playlist passed under "Playlist". A SongLoader task queries MediaStore's external
 * audio table by title, artist or album, and also loads the playlist's current songs so the
 * adapter can mark which tracks are already members. Each change to the search text cancels the
 * running load and starts a new one. A tap adds or removes the song through PlaylistHelpers,
 * updates the adapter's member list only after that call succeeds, and reports the outcome in a
 * crouton.
 */
package com.ixvivio.blackplayer.player.activities;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.PlaylistAddingAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class PlaylistAddingActivity extends BlackPlayerActivity implements AdapterView.OnItemLongClickListener,
AdapterView.OnItemClickListener, PropertyChangeListener {
	private static final String tag = "PlaylistAddingActivity";
	private PlaylistAddingAdapter adapter;
	private AsyncTask<Void, Void, Void> loader;
	private Playlist p;
	private ProgressBar progress_albumdetails;
	private TextView tvInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addplaylisttracks);
		
		// The adapter starts with no items; SongLoader's onPostExecute supplies both the track
		// list and the playlist members.
		adapter = new PlaylistAddingAdapter(this, null);
		
		p = (Playlist) getIntent().getSerializableExtra("Playlist");
		// Without a playlist the screen finishes, logs and reports the event; returning here
		// leaves the views unset and starts no load.
		if (p == null) {
			finish();
			Log.e(tag, "Error in PlaylistAddingActivity, Playlist object not found!");
			BugSenseHandler.sendEvent("Error in PlaylistAddingActivity, Playlist object not found!");
			return;
		}
		tvInfo = (TextView) findViewById(R.id.tv_addplaylisttracks_info);
		tvInfo.setTypeface(TypefaceResources.getRegular(this));
		
		final TextView tvTitle = (TextView) findViewById(R.id.tv_album_title);
		tvTitle.setTypeface(TypefaceResources.getBold(this));
		tvTitle.setText("ADD TRACKS");
		final ListView listSongs = (ListView) findViewById(R.id.list_songs);
		
		final ImageButton imgExit = (ImageButton) findViewById(R.id.btn_playlistactivity_close);
		imgExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_slidingmenuitems));
		imgExit.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final EditText tvSearch = (EditText) findViewById(R.id.tv_addplaylisttracks_search);
		tvSearch.setTypeface(TypefaceResources.getRegular(this));
		tvSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke clears the list, shows the spinner and cancels the previous
				// search so its results are never shown. progress_albumdetails is assigned further
				// down in onCreate, before any typing can reach this.
				if (adapter != null) {
					adapter.setItems(new ArrayList<Song>());
					progress_albumdetails.setVisibility(View.VISIBLE);
					if (loader != null) loader.cancel(false);
					loader = new SongLoader(s.toString()).execute((Void[])null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		getSupportActionBar().hide();
		

		progress_albumdetails = (ProgressBar) findViewById(R.id.progress_songlistloading);
		listSongs.setAdapter(adapter);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);
		
		loader = new SongLoader("").execute((Void[])null);
		// The result is set when the screen opens, so closing it by any route returns RESULT_OK.
		setResult(RESULT_OK);
	}
	
	/**
	 * Holds the search text it was built with; doInBackground fills both lists and onPostExecute
	 * passes them to the adapter.
	 */
	private class SongLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> allSongs;
		private List<Song> playlistSongs;
		private String s;
		
		private SongLoader(String s) {
			this.s = s;
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			// The three placeholders are bound to the same pattern, so a row matches when any of
			// title, artist or album contains the text: "ab" becomes "%ab%". An empty text matches
			// every track.
			String where  = android.provider.MediaStore.Audio.Media.TITLE + " LIKE ? OR "+
					android.provider.MediaStore.Audio.Media.ARTIST + " LIKE ? OR "+
					android.provider.MediaStore.Audio.Media.ALBUM + " LIKE ? ";
			final String pattern = "%" + s + "%";
			final String[] whereArgs = { pattern, pattern, pattern };
			final String order = android.provider.MediaStore.Audio.Media.TITLE;
			final String[] column = { 
					android.provider.MediaStore.Audio.Media._ID, 
					android.provider.MediaStore.Audio.Media.TITLE,
					android.provider.MediaStore.Audio.Media.ARTIST,
					android.provider.MediaStore.Audio.Media.DATA,
					android.provider.MediaStore.Audio.Media.DURATION,
					android.provider.MediaStore.Audio.Media.ALBUM_ID,
					android.provider.MediaStore.Audio.Media.ALBUM,
					android.provider.MediaStore.Audio.Media.TRACK
			};

			// The query may return null; the capacity line, the read loop and the close all check
			// for that.
			Cursor cursor = PlaylistAddingActivity.this.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					column,where,whereArgs,order);
			
			final int header = 1;
			// Capacity is the row count plus one; with a null cursor it is just 1.
			allSongs = new ArrayList<Song>(cursor != null ? cursor.getCount() + header : header);
			while(cursor!=null && cursor.moveToNext()) {
				// Cursor indexes follow the column array: 0 _ID, 1 TITLE, 2 ARTIST, 3 DATA, 4
				// DURATION, 5 ALBUM_ID, 6 ALBUM, 7 TRACK, passed here in the order 0, 3, 1, 2, 4,
				// 6, 5, 7.
				Song s = new Song(cursor.getInt(0),
						cursor.getString(3),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getInt(4),
						cursor.getString(6),
						cursor.getInt(5),
						cursor.getInt(7));
				allSongs.add(s);
			}
			if (cursor!=null) 
				cursor.close();
			
			// The current members are reloaded with every search, so the marks reflect any adds or
			// removes made earlier on this screen.
			playlistSongs = PlaylistHelpers.getSongsForPlaylist(PlaylistAddingActivity.this, p.getId());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (allSongs == null || allSongs.isEmpty()) {
				tvInfo.setVisibility(View.VISIBLE);
			} else {
				tvInfo.setVisibility(View.GONE);
			}
			adapter.setItems(allSongs);
			adapter.setPlayListSongs(playlistSongs);
			if (progress_albumdetails != null) progress_albumdetails.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts the background thread, unlike the cancel(false) used when
		// the search text changes.
		if (loader != null) loader.cancel(true);
		if(adapter != null) adapter.release();
		p = null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Song s = (Song)adapter.getItem(pos);
		// Rows with id -1 cannot be added or removed.
		if (s == null || s.getId() == -1)
			return;
		
		// Membership is decided by the adapter's playlist list, so a tap on a member removes it
		// and a tap on any other track adds it.
		if (adapter.getPlayListSongs().contains(s)) {
			if (PlaylistHelpers.removeFromPlaylist(getContentResolver(), s.getId(), p.getId())) {
				adapter.removePlaylistSong(s);
				// Cancelling pending croutons first means rapid taps show only the latest message.
				Crouton.cancelAllCroutons();
				Crouton.showText(this, s.getTitle() + " removed ", BlackPlayer.QUICKREMOVE);
			} else {
				Crouton.cancelAllCroutons();
				Crouton.showText(this, "Failed to remove track from playlist.", Style.ALERT);
			}
		} else {
			if (PlaylistHelpers.addSongToPlaylist(s, p, this)) {
				adapter.addPlaylistSong(s);
				Crouton.cancelAllCroutons();
				Crouton.showText(this, s.getTitle() + " added ", BlackPlayer.QUICKQUEUE);
			} else {
				Crouton.cancelAllCroutons();
				Crouton.showText(this, "Failed to add track to playlist.", Style.ALERT);
			}
		}

	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// Position 0 gets no song dialog, and the long press is left unconsumed.
		if (pos == 0) return false;

		final Song s = (Song) adapter.getItem(pos);
		DialogHelpers.showSongDialog(s, this);
		return true;
	}

	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		// Paired with removal in onPause, so "SongChanged" redraws the list only while this screen
		// is in the foreground.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getInstance().activityStart(this); 
		} catch (Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			Log.e(tag, "Error with Analytics", e);
		}
	}
}
