/*
 * Lists the songs of the one artist passed as the serialized "Artist" argument and plays them on
 * tap. onActivityCreated attaches an empty adapter and starts SongLoader, which fetches the
 * artist's songs off the main thread, prepends a synthetic "Play all songs" row and hands the list
 * to the adapter. Row 0 shuffles and plays everything, and any other row plays from that song
 * onward. While resumed, the fragment observes MusicController so a "SongChanged" event redraws
 * the rows; onDestroy cancels the loader and releases the adapter.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.SimpleSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class ArtistSongsFragment extends SherlockFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		PropertyChangeListener {
	private static final String tag = "ArtistSongFragment";
	
	private SimpleSongAdapter adapter;

	/** Artist being shown */
	private Artist artist;
	private ProgressBar progress_albumdetails;
	private AsyncTask<Void, Void, Void> loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_artistsongs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		ListView listSongs = (ListView) getView().findViewById(R.id.list_songs);
		artist = (Artist) getArguments().getSerializable("Artist");

		// With no artist there is nothing to list, so the host activity is closed and no loader is
		// started.
		if (artist == null)
			getSherlockActivity().finish();
		else {
			progress_albumdetails = (ProgressBar) getView().findViewById(
					R.id.progress_songlistloading);
			adapter = new SimpleSongAdapter(getActivity(),
					new ArrayList<Song>());
			listSongs.setAdapter(adapter);

			listSongs.setDivider(null);
			listSongs.setSmoothScrollbarEnabled(true);
			listSongs.setFastScrollEnabled(true);
			listSongs.setOnItemClickListener(this);

			listSongs.setOnItemLongClickListener(this);
			// On ICS and later the task goes to the shared extra-worker executor instead of plain
			// execute, which there would queue it behind other tasks on the serial default
			// executor.
			if (BlackPlayer.isICS) {
				loader = new SongLoader().executeOnExecutor(
						MusicHelpers.extraWorkers, (Void) null);
			} else {
				loader = new SongLoader().execute((Void) null);
			}
		}
		super.onActivityCreated(savedInstanceState);

	}

	private class SongLoader extends AsyncTask<Void, Void, Void> {
		List<Song> resultList;

		@Override
		protected Void doInBackground(Void... params) {
			resultList = ArtistHelpers.getArtistSongs(artist.getId(),
					getSherlockActivity());

			// The placeholder with id -1 becomes row 0; onItemClick treats position 0 as "play
			// all", and playAllTracksRandomized skips id -1 when queuing.
			resultList.add(0, new Song(-1, "", "Play all songs", "Randomized",
					0,0));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.setItems(resultList);
			super.onPostExecute(result);
			// The progress bar is hidden only once the list has been handed to the adapter.
			if(progress_albumdetails!=null)
				progress_albumdetails.setVisibility(View.GONE);
		}
	}

	public void changeToController() {
		if (getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity())
					.switchContent("Now Playing");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loader != null)
			loader.cancel(false);

		if (adapter != null) {
			adapter.release();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is always the synthetic "Play all songs" row inserted by SongLoader.
		if (pos == 0) {
			// This should play randomized
			playAllTracksRandomized();
		} else {
			Song song = (Song) adapter.getItem(pos);
			if (song != null) {
				int songID = song.getId();
				MusicHelpers.checkService(getSherlockActivity());
				MusicController.getInstance().clearPlayQueue();

				MusicController.getInstance()
						.addSong(song.getData(), songID);
				MusicController.getInstance().play();
				int count = 0;
				// After the tapped song, up to 65 following rows are queued; the bound getSize() -
				// 1 with getItem(i + 1) keeps the index in range, so tapping pos 3 of 100 rows
				// queues rows 4 to 68, skipping rows of type 4.
				for (int i = pos; i < adapter.getSize() - 1
						&& (count < 65); i++, count++) {
					song = (Song) adapter.getItem(i + 1);
					if (song != null) {
						if (song.getType() != 4)
							MusicController.getInstance().addSong(song.getData(),
									song.getId());
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		if (pos != 0) {
			Song song = (Song) adapter.getItem(pos);
			if (song != null) {
				DialogHelpers.showSongDialog(song, getSherlockActivity());
				return true;
			}
		}

		return false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		// Registration here is paired with removal in onPause, so change events arrive only while
		// the fragment is resumed.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	/**
	 * Queues every row except the id -1 placeholder, shuffles the queue and starts playback before
	 * closing the host activity.
	 */
	private void playAllTracksRandomized() {
		MusicHelpers.checkService(getSherlockActivity());
		MusicController controller = MusicController.getInstance();
		controller.clearPlayQueue();
		for (Song favouriteSong : adapter.getItemList()) {
			if (favouriteSong.getId() != -1)
				controller.addSong(favouriteSong.getData(),
						favouriteSong.getId());
		}
		controller.shufflePlayQueue();
		controller.play();
		getSherlockActivity().finish();
	}
}
