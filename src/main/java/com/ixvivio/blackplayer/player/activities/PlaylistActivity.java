/*
 * Shows the songs of the playlist passed in the launching intent under "Playlist", lets the user
 * reorder them by dragging and delete them by flinging, and starts playback from a tap. A
 * SongLoader task reads the playlist's songs off the UI thread and, when any exist, puts a "Play
 * all songs" row at position 0. Because of that row, every list position is one more than the
 * song's index in the playlist, so drop subtracts one and drop and remove both refuse position 0.
 * The add button opens PlaylistAddingActivity for a result, and its return clears the list and
 * starts a fresh load. While resumed, the activity observes MusicController and redraws the list
 * on "SongChanged".
 */
package com.ixvivio.blackplayer.player.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.DragSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class PlaylistActivity extends BlackPlayerActivity implements 
AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PropertyChangeListener, 
DragSortListView.RemoveListener, DragSortListView.DropListener {
	private final String tag = "PlaylistActivity";
	private Playlist p;
	private DragSortListView listSongs;
	private AsyncTask<Void, Void, Void> loader;
	private DragSongAdapter adapter;
	private ProgressBar progress_albumdetails;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_playlist);
		
		listSongs = (DragSortListView) findViewById(R.id.list_songs);

		// The controller starts a drag only from the view with id drag inside a row, and a fling
		// on that same handle removes the row; it is set as both float view manager and touch
		// listener so the list sees both gestures.
		final DragSortController controller = new DragSortController(listSongs, 
				R.id.drag, 
				DragSortController.ON_DRAG, 
				DragSortController.FLING_REMOVE);
		controller.setFlingHandleId(R.id.drag);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		
		listSongs.setFloatViewManager(controller);
		listSongs.setOnTouchListener(controller);
		
		listSongs.setDropListener(this);
		listSongs.setRemoveListener(this);
		
		ImageButton imgExit = (ImageButton) findViewById(R.id.btn_playlistactivity_close);
		imgExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_slidingmenuitems));
		imgExit.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton imgAdd = (ImageButton) findViewById(R.id.btn_playlistactivity_add);
		imgAdd.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_slidingmenuitems));
		
		imgAdd.setOnClickListener(new View.OnClickListener(){	
			@Override
			public void onClick(View v) {
				Intent in = new Intent(PlaylistActivity.this, PlaylistAddingActivity.class);
				in.putExtra("Playlist", p);
				PlaylistActivity.this.startActivityForResult(in, 0);
			}
		});
		
		final TextView tvTitle = (TextView) findViewById(R.id.tv_album_title);
	
		// This playlist is also what the add screen receives, and drop and remove use its id.
		p = (Playlist) getIntent().getSerializableExtra("Playlist");
		
		getSupportActionBar().hide();
		
		if (p == null) { // invalid
			Toast.makeText(getApplicationContext(), "Error showing Playlist", Toast.LENGTH_SHORT).show();
			// super.onCreate is still called on this early exit, because an Activity that skips it
			// fails with an exception.
			super.onCreate(savedInstanceState);
			finish(); return;
		}
		tvTitle.setTypeface(TypefaceResources.getBold(this));
		tvTitle.setText(p.getTitle());
		progress_albumdetails = (ProgressBar) findViewById(R.id.progress_songlistloading);
		
		// On Jelly Bean the spinner stays hidden from the start, and onActivityResult keeps that
		// rule when it reloads.
		if (BlackPlayer.isJellyBean) progress_albumdetails.setVisibility(View.GONE);
		// The adapter starts empty; SongLoader fills it once the query returns.
		adapter = new DragSongAdapter(this, new ArrayList<Song>());	
		listSongs.setAdapter(adapter);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		loader = new SongLoader().execute((Void[])null);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) lets a running query finish, but AsyncTask then skips onPostExecute, so
		// nothing touches the released adapter.
		if (loader != null) loader.cancel(false);
		if(adapter != null) adapter.release();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Position 0 is the "Play all songs" row that SongLoader adds.
		if (pos == 0) {
			playAllTracks();
		} else {
			if (adapter == null) return;
			Song s = (Song)adapter.getItem(pos);
			if (s == null) return;
			try {
				final int songID = s.getId();
				
				MusicHelpers.checkService(this);

				// Create new queue
				MusicController.getInstance().clearPlayQueue();
				// The tapped song is added and playback starts before the rest are appended, so it
				// is the first track heard.
				MusicController.getInstance().addSongQuite(s.getData(),songID);
				MusicController.getInstance().play();

				int count = 0;
				// At most 999 rows after the tapped one are examined; rows of type 4 are skipped
				// but still count. Tapping position 3 in a 10-row list queues rows 4 through 9.
				for (int i = pos + 1; i < adapter.getSize() && count < 999; i++, count++) {
					s = (Song)adapter.getItem(i);
					if (s != null && s.getType() != 4) 
						MusicController.getInstance().addSong(s.getData(), s.getId());
				}
			}
			catch (Exception e) {
				Log.e(tag, "Error starting playback", e);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// The header row gets no song dialog, and returning false leaves the long press
		// unconsumed.
		if (pos == 0) 
			return false;
		
		final Song s = (Song) adapter.getItem(pos);
		DialogHelpers.showSongDialog(s, this);
		return true;
	}

	private void playAllTracks() {
		MusicHelpers.checkService(this);
		MusicController mpS = MusicController.getInstance();
		// The item list still contains the header; its id of -1 keeps it out of the queue below.
		List<Song> songList = adapter.getItemList();
		if (songList == null || songList.isEmpty()) {
			return;
		}
		mpS.clearPlayQueue();
		
		for (final Song s : songList) {
			if (s != null && s.getId() != -1) {
				mpS.addSong(s.getData(), s.getId());
			}
		}
		
		// The queue is shuffled before playing, matching the "Randomized" label on the header row.
		mpS.shufflePlayQueue();
		mpS.play();
		finish();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		// Paired with removal in onPause, so change events reach this list only while it is in the
		// foreground.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}
	
	@Override
	public void drop(int from, int to) {
		// The header can neither be dragged nor be a drop target.
		if (from==0 || to==0) return;
		// List positions minus one give playlist indexes: dragging row 3 to row 1 moves playlist
		// item 2 to index 0. The adapter moves the row only after the stored move succeeds.
		if (PlaylistHelpers.moveItem(getContentResolver(), p.getId(), from-1, to-1)) {
			final Song s = (Song)adapter.getItem(from);
			adapter.move(s, to);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (adapter != null) {
			// Runs for any request or result code, and empties the list first so no old rows show
			// during the reload.
			adapter.setItems(new ArrayList<Song>(0));
			
			if (progress_albumdetails != null && !BlackPlayer.isJellyBean) 
				progress_albumdetails.setVisibility(View.VISIBLE);
			loader = new SongLoader().execute((Void[])null);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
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
	
	/**
	 * Loads the playlist's songs in the background and hands them to the adapter on the UI thread,
	 * adding the header row when the list is not empty.
	 */
	private class SongLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> resultList;
		@Override
		protected Void doInBackground(Void... params) {
			// With no playlist, resultList stays null and the empty-playlist message is shown.
			if (p != null) 
				resultList = PlaylistHelpers.getSongsForPlaylist(PlaylistActivity.this, p.getId());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (resultList == null || resultList.isEmpty()) {
				TextView tvInfo = (TextView) findViewById(R.id.tv_playlistactivity_info);
				tvInfo.setTypeface(TypefaceResources.getRegular(PlaylistActivity.this));
				tvInfo.setVisibility(View.VISIBLE);
			} else {
				// The header row has id -1, which playAllTracks relies on to leave it out of the
				// queue.
				resultList.add(0, new Song(-1, "", "Play all songs", "Randomized",0,0));
				findViewById(R.id.tv_playlistactivity_info).setVisibility(View.GONE);
			}
			adapter.setItems(resultList);
			
			if (progress_albumdetails != null) progress_albumdetails.setVisibility(View.GONE);
			listSongs.startAnimation(AnimationUtils.loadAnimation(PlaylistActivity.this, R.anim.fragment_start));
		}
	}

	@Override
	public void remove(int pos) {
		// The header is never deleted; notifying the adapter redraws the list with it still in
		// place.
		if (pos == 0) {
			adapter.notifyDataSetChanged();
		} else {
			Song s = (Song)adapter.getItem(pos);

			 if (s != null) {
				 // On failure the row stays and the list is redrawn, so it again matches the
				 // stored playlist.
				 if (PlaylistHelpers.removeFromPlaylist(getContentResolver(), s.getId(), p.getId())) {
					 adapter.removeItem(s);
				 } else {
					 adapter.notifyDataSetChanged();
				 }
			 }
		}
	}
}
