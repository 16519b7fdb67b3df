/*
 * Shows the most recently added songs in a list and turns taps into play-queue commands on the
 * shared MusicController. onActivityCreated creates an empty adapter and starts SongLoader only
 * when no filled adapter exists. SongLoader fetches the songs off the main thread, puts a
 * synthetic "Play all songs" row at position 0, and fills the adapter in onPostExecute. The
 * fragment observes the controller only between onResume and onPause, and redraws the rows on song
 * changes.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.SimpleSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class RecentlyAddedFragment extends SherlockFragment implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, PropertyChangeListener {

	private final String tag = "RecentlyAddedFragment";
	private ListView listSongs;
	private SimpleSongAdapter adapter;
	private ProgressBar progress_albumdetails;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, Void> loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		
		return inflater.inflate(R.layout.fragment_recentadded, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// A filled adapter survives view recreation and is just reattached below; only a missing
		// or empty one triggers a fresh load. The progress bar is looked up only in this branch.
		if(adapter == null || adapter.isEmpty()) {
			this.progress_albumdetails = (ProgressBar) getView().findViewById(R.id.progress_songlistloading);
			if (!BlackPlayer.isJellyBean) {
				this.progress_albumdetails.setVisibility(View.VISIBLE);
			}
			this.adapter = new SimpleSongAdapter(getActivity(), 
					new ArrayList<Song>());
			this.loader = new SongLoader().execute((Void) null);
		}
		
		this.listSongs = (ListView) getView().findViewById(R.id.list_recentadded);
		this.listSongs.setAdapter(adapter);
		this.listSongs.setDivider(null);
		this.listSongs.setSmoothScrollbarEnabled(BlackPlayer.isJellyBean);
		this.listSongs.setFastScrollEnabled(true);
		this.listSongs.setOnItemClickListener(this);
		this.listSongs.setOnItemLongClickListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onDestroy() {
		// cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
		// onPostExecute, so results never reach a destroyed fragment.
		if (loader != null)
			loader.cancel(false);

		if (adapter != null)
			adapter.release();

		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		if(adapter != null) {
			
			// Position 0 is always the "Play all songs" row that SongLoader inserts.
			if(pos == 0) { 
				playAllTracks();
			} else {
				Song s = (Song) adapter.getItem(pos);
				if(s != null) {
					try {
						int songID = s.getId();
						// Play the selected song
						MusicHelpers.checkService(getSherlockActivity());
						MusicController.getInstance().clearPlayQueue();
						// The queue is cleared first, so the tapped song is the first entry.
						MusicController.getInstance().addSongQuite(s.getData(), songID);
						
						
							// Up to 65 rows after the tapped one are queued. For example, tapping
							// row 3 of 26 rows walks rows 4 to 25 (22 rows), all under the limit.
							// Null rows and rows of type 4 are skipped but still count toward the
							// limit.
							int count = 0;
							for(int i = pos + 1; i < adapter.getSize(); i++, count++) {
								if(count < 65) {
									s = (Song) adapter.getItem(i);
									if(s != null && s.getType() != 4) {
										MusicController.getInstance().addSongQuite(s.getData(), s.getId());
									}
							} else
								break;
						}
						
						MusicController.getInstance().play();
					} catch (Exception e) {
						Log.e(tag, String.valueOf(e.getMessage()), e);
					}
				}
			}
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
		// The header row at position 0 has no song dialog, so the long click is reported as
		// unhandled.
		if(adapter != null && pos != 0) {
			Song s = (Song) adapter.getItem(pos);
			DialogHelpers.showSongDialog(s, getSherlockActivity());
			return true;
		}
		return false;
	}
	
	private void playAllTracks() {
		if(adapter != null) {
			// Play all songs
			MusicHelpers.checkService(getSherlockActivity());
			MusicController mc = MusicController.getInstance();
			mc.clearPlayQueue();
			for(Song s : adapter.getItemList()){
				// This skips the header row, which is built with -1 as its first constructor
				// argument.
				if(s.getId() != -1)
					mc.addSongQuite(s.getData(), s.getId());
			}
			// The whole queue is shuffled only after every song has been added.
			mc.shufflePlayQueue();
			mc.play();
		}
	}
	
	private class SongLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> resultList;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread and asks the helper for 25 recent songs.
			resultList = MusicHelpers.getRecentSongs(getSherlockActivity(), 25);
			// First row plays every song shuffled
			resultList.add(0, new Song(-1, "", "Play all songs", "Randomized", 0, 0));
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// This covers the adapter being gone by the time the load finishes, so setItems
				// below has a target.
				if (adapter == null) {
					adapter = new SimpleSongAdapter(getActivity(), 
							new ArrayList<Song>());
					listSongs.setAdapter(adapter);
				}
				
				// Results are dropped once the fragment has no activity or is detached, since the
				// animations need a context.
				if(getSherlockActivity() != null && !isDetached()) {
					adapter.setItems(resultList);
					listSongs.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fragment_start));
					
					
					// The progress bar was only made visible before Jelly Bean, so it is only
					// faded out in that case.
					if (progress_albumdetails != null && !BlackPlayer.isJellyBean) {
						progress_albumdetails.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.progress_fadeout));
						progress_albumdetails.setVisibility(View.GONE);
					}
				}
			} catch (NullPointerException e) {}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Any other property name from the controller is ignored.
		if(event.getPropertyName() == "SongChanged" && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		// Registration is paired with removal in onPause, so events arrive only while the fragment
		// is resumed.
		MusicController.getInstance().addObserver(this);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		
		super.onPause();
	}

}
