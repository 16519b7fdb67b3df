/*
 * Lists the device's music from the MediaStore in a ListView, with slot 0 of the adapter holding a
 * synthetic "Play all Songs" row. When the activity is created, the fragment either reuses the
 * song array cached in MusicHelpers through a SoftReference or starts SongListLoader in the
 * background, whose onPostExecute hands the array to the adapter. Taps rebuild the MusicController
 * queue, and a tap on slot 0 shuffles every song. The scroll position is saved to static fields in
 * onPause and restored in onActivityCreated. Between onResume and onPause the fragment observes
 * MusicController so the list redraws when the song changes.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.SongsListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.Utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * SongsFragment.java <br>
 * A Fragment that presents all the songs on the device in a ListView.
 *
 * */
public class SongsFragment extends SherlockFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PropertyChangeListener {

	private ListView listSongs;
	private SongsListAdapter adapter;

	private static final String tag = "SongsFragment";
	/**
	 * Armed by the first onResume after the list is built; only later resumes redraw the adapter.
	 */
	private boolean refreshListView = false;

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, Void> loader;
	/**
	 * Upper bound on how many following songs a single tap adds to the queue after the tapped
	 * song.
	 */
	private static final int NUM_AUTOADD_SONGS = 74;
	
	/**
	 * Copied once because it also records whether the dummy header row was added, which shifts
	 * every click position by one.
	 */
	private boolean isImmersive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the container's background so only the fragment layout draws.
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_songs, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		isImmersive = BlackPlayer.isImmersive;
		
		if (isImmersive) {
			// In immersive mode the root padding is removed and a header spacer is used instead.
			View v = getView().findViewById(R.id.library_root);
			if (v != null)
				v.setPadding(0, 0, 0, 0);
			else
				Log.e("Immersive", "Library root not found!!!");
		}
		
		listSongs = (ListView) getView().findViewById(R.id.list_songs);
		
		if (isImmersive) {
			// A 48dp spacer becomes list position 0, so adapter indexes are list positions minus
			// one.
			View fakeHeader = new View(getSherlockActivity());
			fakeHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(48, getSherlockActivity())));
			listSongs.addHeaderView(fakeHeader);
		}
		// Without an attached activity there is nothing to load or inflate against, so setup stops
		// here.
		if (getSherlockActivity() == null) {
			super.onActivityCreated(savedInstanceState);
			return;
		}
		// A cached array of 10 or fewer entries, the play-all row included, is treated like no
		// cache and the songs are fetched again.
		if (adapter == null || adapter.isEmpty()) {
			adapter = new SongsListAdapter(getSherlockActivity());
			if (MusicHelpers.songArrayCache == null
					|| MusicHelpers.songArrayCache.get() == null
					|| MusicHelpers.songArrayCache.get().length <= 10) { // Go Fetch
				ProgressBar pb = (ProgressBar) getView().findViewById(
						R.id.progress_songlistloading);
				if (pb != null) {
					pb.setVisibility(ProgressBar.VISIBLE);
				}

				// On ICS the task runs on the shared MusicHelpers executor rather than the default
				// serial one.
				if (BlackPlayer.isICS) {
					loader = (SongListLoader) new SongListLoader()
							.executeOnExecutor(MusicHelpers.extraWorkers,
									new Void[] { null });
				} else {
					loader = new SongListLoader().execute(new Void[] { null });
				}
			} else { // Get cached
				// Cached path: the adapter is filled at once and no loader starts.
				adapter.setItems(MusicHelpers.songArrayCache.get());
				Log.e("SongsFragment", "ADAPTER ITEMS SET!");

				listSongs.startAnimation(AnimationUtils.loadAnimation(
						getSherlockActivity(), R.anim.fragment_start));
			}
		}

		listSongs.setAdapter(adapter);
		refreshListView = false;
		
		// index and top are static, so this returns to where the list was left even after the
		// fragment is recreated.
		listSongs.setSelectionFromTop(index, top);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);
		
		if (BlackPlayer.isICS) {
			// This call needs API 11, hence the NewApi suppression and the version check.
			listSongs.setFastScrollAlwaysVisible(true);
		}
		
		listSongs.setScrollbarFadingEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Bail if no adapter.
		if (adapter == null) {
			return;
		}
		
		if (isImmersive) {
			// Example in immersive mode: tapping list row 3 gives position 2, which is adapter
			// item 2, the second song.
			position--;// because we have a dummy header view
		}

		// Adapter item 0 is the play-all row built by the loader.
		if (position == 0) {
			playAllTracksRandomized();
		} else {
			Song s = (Song) adapter.getItem(position);

			if (s != null) {
				try {
					int songID = s.getId();
					
					// Makes sure the playback service is running before the controller is used.
					MusicHelpers.checkService(getSherlockActivity());
					MusicController.getInstance().clearPlayQueue();

					MusicController.getInstance().addSongQuite(s.getData(),
							songID);
					MusicController.getInstance().play();
					
				  	// After the tapped song plays, following items are queued in list order,
				  	// skipping type 4 songs. Example: position 5 with 200 items checks items 6
				  	// onward and stops after 74 are added, which is items 6 to 79 if none are
				  	// skipped.
				  	int aux = 0;
					for (int i = position; i < adapter.getSize()-1; i++) {
						if (aux == NUM_AUTOADD_SONGS) {
							break;
						} else {
		                   s = (Song) adapter.getItem(i+1);
		                   
		                   if (s != null && s.getType() != 4) {
		                	   MusicController.getInstance().addSongQuite(s.getData(),s.getId());
		                	   aux++;
		                   }
						}
					}
				} catch (Exception e) {
					// Any failure while queueing is only logged; the tap has no visible effect.
					Log.e(tag, "Error when playing song", e);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		if (adapter == null) return false;
		
		if (isImmersive)
			position--;
		// Rejects the play-all row at 0 and, in immersive mode, the header, which becomes -1.
		if (position <= 0) return false;
		
		Song s = (Song) adapter.getItem(position);
		
		if (s != null) {
			DialogHelpers.showSongDialog(s, getSherlockActivity());
			return true;
		}

		return false;
	}

	/**
	 * Clears the queue and adds every song from index 1, skipping the play-all row and any entry
	 * with id -1, then shuffles before playing.
	 */
	private void playAllTracksRandomized() {
		MusicHelpers.checkService(getSherlockActivity());
		MusicController con = MusicController.getInstance();
		con.clearPlayQueue();

		for (int i = 1; i < adapter.getSize(); i++) {
			Song s = (Song) adapter.getItem(i);
			
			if (s != null && s.getId() != -1)
				con.addSongQuite(s.getData(), s.getId());
		}
		con.shufflePlayQueue();
		con.play();
	}

	/**
	 * Static, so the saved scroll position outlives this fragment instance within the process.
	 */
	private static int index = 0;
	private static int top = 0;

	@Override
	public void onResume() {
		MusicController.getInstance().addObserver(this);

		if (getSherlockActivity() == null) {
			super.onResume();
			return;
		}

		// The first resume follows onActivityCreated, which just set the adapter, so no redraw is
		// needed then.
		if (!refreshListView)
			refreshListView = true;
		else {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Matches the addObserver in onResume, so events are handled only while the fragment is
		// visible.
		MusicController.getInstance().removeObserver(this);

		try {
			// Saves the first visible position and the pixel offset of its top edge; an empty list
			// has no child 0, so top falls back to 0.
			index = listSongs.getFirstVisiblePosition();
			View v = listSongs.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			Log.e(tag, "Error when saving scroll position", t);
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// cancel(false) does not interrupt a query that is running, but AsyncTask then skips
		// onPostExecute.
		if (loader != null)
			loader.cancel(false);
		super.onDestroy();
	}

	// ------------
	// LOADING CODE
	// ------------

	private class SongListLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in the background and read in onPostExecute; stays null if the query returns no
		 * cursor.
		 */
		Song[] resultArray = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			if (getSherlockActivity() == null) {
				// With no activity there is no content resolver, so an empty array is handed on.
				resultArray = new Song[0];
				return null;
			}

			Cursor songCursor = null;
			try {
				// Music-only rows, sorted by title; each Song takes the columns by the indexes
				// listed in the projection.
				String WHERE = MediaStore.Audio.Media.IS_MUSIC + " != 0";
				String orderBy = MediaStore.Audio.Media.TITLE;

			// columns to retrieve
			String[] projection = new String[] {
					MediaStore.Audio.Media._ID, // 0
					MediaStore.Audio.Media.TITLE, // 1
					MediaStore.Audio.Media.ARTIST, // 2
					MediaStore.Audio.Media.DATA,// 3
					MediaStore.Audio.Media.DURATION,// 4
					MediaStore.Audio.Media.ALBUM_ID, // 5
					MediaStore.Audio.Media.ALBUM, // 6
					MediaStore.Audio.Media.TRACK //7
			};
			
				// Fetch all music
				songCursor = getSherlockActivity()
						.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								projection, WHERE, null, orderBy);
				
				if (songCursor != null) {
					// One extra slot is reserved for the play-all row, so songs fill from index 1.
					// Example: 3 rows give an array of length 4 with songs at 1 to 3. More rows
					// than getCount reported would overrun the array and land in the
					// IndexOutOfBoundsException handler.
					Song[] result = new Song[songCursor.getCount() + 1];
					resultArray = result;
					int counter = 1;

					while (songCursor != null && songCursor.moveToNext()) {
						Song newSong = new Song(songCursor.getInt(0), songCursor.getString(3),
								songCursor.getString(1), songCursor.getString(2),
								songCursor.getInt(4),songCursor.getString(6), songCursor.getInt(5), songCursor.getInt(7));
						
						result[counter++] = newSong;
						// Each song is also cached by its id.
						MusicHelpers.songSparseCache.put(newSong.getId(), newSong);
					}
					if (songCursor != null) {
						songCursor.close();
					}
					// Add 'All Songs'
					Song playAllSong = new Song();
					playAllSong.setData("");
					playAllSong.setId(-1);
					playAllSong.setTitle("Play all Songs");
					playAllSong.setArtist("Randomized");

					if (result.length > 0)
						result[0] = playAllSong;

					// Under memory pressure the GC may clear this reference, which is why
					// onActivityCreated checks get() for null.
					MusicHelpers.songArrayCache = new SoftReference<Song[]>(
							result);
				}
			} catch (IndexOutOfBoundsException e) {
				// The first cursor is closed before the same query runs again.
				if (songCursor != null) songCursor.close();
				// Report the error, then retry with a growable list
				BugSenseHandler.sendException(e);
				String WHERE = MediaStore.Audio.Media.IS_MUSIC + " != 0";
				String orderBy = MediaStore.Audio.Media.TITLE;

			// columns to retrieve
			String[] projection = new String[] {
					MediaStore.Audio.Media._ID, // 0
					MediaStore.Audio.Media.TITLE, // 1
					MediaStore.Audio.Media.ARTIST, // 2
					MediaStore.Audio.Media.DATA,// 3
					MediaStore.Audio.Media.DURATION,// 4
					MediaStore.Audio.Media.ALBUM_ID, // 5
					MediaStore.Audio.Media.ALBUM, // 6
					MediaStore.Audio.Media.TRACK //7
			};
			
				songCursor = getSherlockActivity()
						.getContentResolver()
						.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								projection, WHERE, null, orderBy);
				
				if (songCursor != null) {
					// In this path the "Play all" entry is inserted into slot 0 once the songs
					// have been read.
					ArrayList<Song> result = new ArrayList<Song>(songCursor.getCount() + 1);
					// In this path the list grows as needed, so the row count does not bound how
					// many songs are read.
					while (songCursor != null && songCursor.moveToNext()) {
						Song newSong = new Song(songCursor.getInt(0), songCursor.getString(3),
								songCursor.getString(1), songCursor.getString(2),
								songCursor.getInt(4),songCursor.getString(6), songCursor.getInt(5), songCursor.getInt(7));

						result.add(newSong);
						MusicHelpers.songSparseCache.put(newSong.getId(), newSong);
					}
					if (songCursor != null) {
						songCursor.close();
					}
					// Add 'All Songs'
					Song playAllSong = new Song();
					playAllSong.setData("");
					playAllSong.setId(-1);
					playAllSong.setTitle("Play all Songs");
					playAllSong.setArtist("Randomized");
					
					// Inserting at 0 shifts the songs to 1..n, the same layout the array path
					// produces.
					result.add(0, playAllSong);

					// Also sets resultArray so onPostExecute sees this result.
					MusicHelpers.songArrayCache = new SoftReference<Song[]>(
							resultArray = result.toArray(new Song[0]));
					
					BugSenseHandler.sendEvent("Got IndexoutOfBound in SongFrag, fixed it with ArrayList!");
				}
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have lost its activity or view while the load ran.
			if (getSherlockActivity() == null) return;
			
			if (isDetached() || getView() == null) return;
			
			ProgressBar pb = (ProgressBar) getView().findViewById(
					R.id.progress_songlistloading);
			if (pb != null) {
				// Hides the progress bar that was shown when the load started.
				pb.setVisibility(ProgressBar.GONE);
			}
			if (adapter == null) return;
		
			adapter.setItems(resultArray);

			listSongs.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.fragment_start));
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only "SongChanged" events redraw the list, so rows that depend on the current song
		// update.
		if(event.getPropertyName() == "SongChanged"){
			if (adapter != null)
			adapter.notifyDataSetChanged();
		}
	}

}
