/*
 * Shows this week's top songs: onActivityCreated attaches an empty TopListSongAdapter to the list,
 * then a background ToplistLoader calls getWeekToplist with 25 and hands the result to the adapter
 * on the UI thread. Tapping a song replaces the MusicController play queue with that song plus the
 * rows after it and starts playback, while a long press opens the song dialog. Between onResume
 * and onPause the fragment observes MusicController and redraws the rows on each song change.
 * onDestroy cancels the loader and releases the adapter.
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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.TopListSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.ToplistSQLHandler;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ToplistFragment extends SherlockFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PropertyChangeListener {
	private TopListSongAdapter adapter;
	private ListView listSongs;
	private ProgressBar progress_albumdetails;
	private static final String tag = "ToplistFragment";
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private AsyncTask<Void, Void, Void> loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_toplist, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		progress_albumdetails  = (ProgressBar) this.getView().findViewById(R.id.progress_songlistloading);
		adapter = new TopListSongAdapter(getActivity(), new ArrayList<Song>(0));
		listSongs = (ListView) getView().findViewById(R.id.list_topsongs);
		listSongs.setAdapter(adapter);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(BlackPlayer.isJellyBean);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);
		
		 // Load all weeks top list
		if (!BlackPlayer.isJellyBean) {
			// The progress bar is shown only when isJellyBean is false, but onPostExecute hides it
			// in either case.
			progress_albumdetails.setVisibility(View.VISIBLE);
		}
		
		// Started after the adapter is attached, so onPostExecute always has a list to fill.
		loader = new ToplistLoader().execute((Void) null);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		if (loader != null) {
			// cancel(false) lets a running query finish, but AsyncTask then skips onPostExecute,
			// so no view is touched after destruction.
			loader.cancel(false);
		}
		if (adapter != null) {
			adapter.release();
		}
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (adapter == null) {
			return;
		}
		Song s = (Song)adapter.getItem(pos);
		if (s != null) {
			try {
				// Get the ID of the selected song
				int songID = s.getId();
				
				// Check Music Service is running and add song
				MusicHelpers.checkService(getSherlockActivity());
				// The queue is cleared first so the tapped song becomes its head, and play is
				// called only once the whole queue is built.
				MusicController.getInstance().clearPlayQueue();
				MusicController.getInstance().addSongQuite(s.getData(), songID);
				int count = 0;
				// Inject song data to Player
				for (int i = pos +1; i < adapter.getSize() && count < 65; i++, count++) {
					s = (Song) adapter.getItem(i);
					if (s != null && s.getType() != 4) {
						MusicController.getInstance().addSongQuite(s.getData(),
								s.getId());
					}
				}
				MusicController.getInstance().play();
			} catch (Exception e) {
				// A failure part way leaves whatever was already queued and skips play.
				Log.e(tag , "ERROR Building play queue", e);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		if (adapter == null) {
			return false;
		}
		Song s = (Song)adapter.getItem(pos);
		DialogHelpers.showSongDialog(s, getSherlockActivity());
		// A long press is always consumed once an adapter exists, so no click follows it.
		return true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			if (adapter != null) {
				// Only SongChanged triggers a redraw, and only while an adapter exists.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		// Registered here and removed in onPause, so updates arrive only while the fragment is
		// visible.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}
		
	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}
	
	
	/**
	 * Reads the week list off the UI thread; resultList stays null if the query throws.
	 */
	private class ToplistLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> resultList;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ToplistSQLHandler sql = ToplistSQLHandler.getInstance(getSherlockActivity());
				resultList = sql.getWeekToplist(25, getSherlockActivity());
			} catch (Exception e) {
				Log.e(tag, "ERROR Loading toplist", e);
				BugSenseHandler.sendException(e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A detached fragment has no activity or views, so all UI work is skipped.
			if (getSherlockActivity() == null) {
				return;
			}

			if (adapter == null) {
				adapter = new TopListSongAdapter(getActivity(),
						new ArrayList<Song>());
				listSongs.setAdapter(adapter);
			}

			// Check for empty
			if ((resultList == null || resultList.isEmpty())) {
				// A null or empty result shows the info text with a fade-in, while the list is
				// still filled and animated below.
				TextView tvInfo = (TextView) getView().findViewById(
						R.id.tv_topsongs_info);
				tvInfo.setTypeface(TypefaceResources
						.getRegular(getSherlockActivity()));
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.startAnimation(AnimationUtils.loadAnimation(
						getSherlockActivity(), R.anim.fragment_start));
			}

			// Inject to list
			adapter.setItems(resultList);

			listSongs.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.fragment_start));

			if (progress_albumdetails != null) {
				// Hidden whether or not it was shown, since onActivityCreated shows it only when
				// isJellyBean is false.
				progress_albumdetails.setVisibility(View.GONE);
			}
		}
	}
}
