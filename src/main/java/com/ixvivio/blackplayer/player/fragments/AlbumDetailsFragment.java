/*
 * Shows the songs of the Album passed in the host activity's intent under the extra "Album", with
 * buttons to play or queue the whole album. The list adapter gets the album, progress bar and list
 * view and supplies the rows; positions 0 and 1 are special rows rather than songs. Tapping a song
 * clears the play queue, plays that song and queues the songs after it; long-pressing a song opens
 * the song dialog. While the fragment is resumed it observes MusicController and refreshes the
 * rows on "SongChanged". Playing, queueing or shuffling finishes the host activity.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.AlbumDetailsListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Used by AlbumDetailsActivity to show a albums details. */
public class AlbumDetailsFragment extends SherlockFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		PropertyChangeListener {

	/** Tag used for logging */
	private final String tag = "SyncSpeakr AlbumDetails";
	private Album al;
	private AlbumDetailsListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browsealbum, container, false);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are looked up on the activity rather than on the fragment's own view, so these ids
		// must be present in the activity's layout.
		ListView listSongs = (ListView) getActivity().findViewById(
				R.id.list_browseplaylist);
		
		al = (Album) getSherlockActivity().getIntent()
		.getSerializableExtra("Album");

		// finish() only schedules the activity to close; the code below still runs, with al null.
		if (al == null) {
			Log.e("SyncSpeakr Album Details",
					"No album was added when starting the activity,calling finish().");
			getSherlockActivity().finish();
		}
		
		final ProgressBar progress_albumdetails = (ProgressBar) getSherlockActivity()
		.findViewById(R.id.progress_albumdetails);
		
		// The adapter is created only when the progress bar is found; otherwise the list is given
		// a null adapter.
		if (progress_albumdetails != null) {
			adapter = new AlbumDetailsListAdapter(getActivity(), al,
					progress_albumdetails, listSongs);
		}
		
		Button btnPlayAlbum = (Button) getSherlockActivity()
		.findViewById(R.id.btn_browsealbum_play);
		btnPlayAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAlbum();
			}
		});

		Button btnQueueAlbum = (Button) getSherlockActivity()
		.findViewById(R.id.btn_browsealbum_queue);
		btnQueueAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queueAlbum();
			}
		});

		listSongs.setAdapter(adapter);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(true);
		listSongs.setFastScrollEnabled(true);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Starts the whole album through MusicHelpers, then closes the details screen.
	 */
	public void playAlbum() {
		MusicHelpers.playAlbumList(getSherlockActivity(), al);
		getSherlockActivity().finish();
	}

	public void queueAlbum() {
		MusicHelpers.queueAlbumList(getSherlockActivity(), al);
		// A Crouton notice names the queued album before the activity closes.
		Crouton.showText(getSherlockActivity(), "Queueing: " + al.getTitle(),
				BlackPlayer.QUICKQUEUE);
		getSherlockActivity().finish();
	}




	@Override
	public void onDestroy() {
		if (adapter != null)
			adapter.release();
		super.onDestroy();
	}

	/**
	 * Acts only when the host is a ViewPagerActivity, which switches to its "Now Playing" page;
	 * any other host is ignored.
	 */
	public void changeToController() {
		if (getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity())
					.switchContent("Now Playing");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is ignored, position 1 shuffles all tracks
		if (pos != 0) {
			if (pos == 1) {
				playAllTracks();
			} else {
			Song s = (Song) adapter.getItem(pos);
			try {
				// The service is checked before the controller singleton is used, and the queue is
				// cleared so the tapped song plays first.
				int songID = s.getId();
				MusicHelpers.checkService(getSherlockActivity());
				MusicController.getInstance().clearPlayQueue();
				MusicController.getInstance().addSong(s.getData(), songID);
				MusicController.getInstance().play();
				int count = 0;

				// Queue up to 50 following songs, skipping items of type 4
				for (int i = pos; i < adapter.getSize() && count < 50; i++) {
					// The loop starts at pos but reads position i + 1, so the tapped song is not
					// queued twice; for example, tapping position 3 queues from position 4 onward.
					s = (Song) adapter.getItem(i + 1);
					if (s.getType() != 4) {
						MusicController.getInstance()
								.addSong(s.getData(), s.getId());
						count++;
					}
				}

			} catch (Exception e) {
				// Any exception on the play path is logged, and the tap has no further effect.
				Log.e(tag, e.getMessage());
			}
		   }
		}
	}

	@Override
	public void onResume() {
		// Registration here is paired with removal in onPause, so events arrive only while the
		// fragment is resumed.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// For positions 0 and 1 the method returns false, leaving the long press unconsumed; song
		// rows open the dialog and consume it.
		if (pos != 0 && pos != 1) {
			Song s = (Song) adapter.getItem(pos);
			DialogHelpers.showSongDialog(s, getSherlockActivity());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Items whose id is -1 are left out of the queue, and the queue is shuffled before playback
	 * starts.
	 */
	private void playAllTracks() {
		MusicHelpers.checkService(getSherlockActivity());
		MusicController instance = MusicController.getInstance();
		instance.clearPlayQueue();
		for (Song s : adapter.getItemList()) {
			if (s.getId() != -1) {
				instance.addSong(s.getData(), s.getId());
			}
		}
		instance.shufflePlayQueue();
		instance.play();
		getSherlockActivity().finish();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only "SongChanged" events redraw the rows; other properties are ignored.
		if (event.getPropertyName() == "SongChanged") {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

}
