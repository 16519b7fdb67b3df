/*
 * Dialog fragment that lists one album's tracks, with buttons to play or queue the whole album.
 * onCreateView reads the "Album" argument and builds an AlbumDetailsListAdapter tied to the list
 * and its progress bar. Row 0 does nothing, row 1 shuffles and plays every track, and later rows
 * play from the tapped song onward. While resumed, the fragment observes MusicController and
 * redraws the list on "SongChanged"; onDestroy releases the adapter.
 */
package com.ixvivio.blackplayer.player.activities;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.listadapter.AlbumDetailsListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressLint("InlinedApi")
public class AlbumDialog extends SherlockDialogFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, PropertyChangeListener {

	private static final String tag = "AlbumDialog";

	private AlbumDetailsListAdapter adapter;
	private Album al;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Frameless dialog, using the Holo dialog theme on Honeycomb or later and the older dialog
		// theme otherwise.
		if (BlackPlayer.isHoneycomb) {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
		} else {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browsealbum, container, false);

		ListView listSongs = (ListView) view.findViewById(R.id.list_browseplaylist);

		// A missing "Album" argument requests dismissal, but the view is still built and returned.
		al = (Album) getArguments().getSerializable("Album");

		if (al == null) {
			Log.e(tag, "No album was added when starting the activity,calling finish().");
			dismiss();
		}

		ProgressBar progress_albumdetails = (ProgressBar) view.findViewById(R.id.progress_albumdetails);
		// The adapter is only created when the progress bar exists; otherwise it stays null, which
		// the null checks in onDestroy, playAllTracks and propertyChange allow for.
		if (progress_albumdetails != null) {
			adapter = new AlbumDetailsListAdapter(getActivity(), al, progress_albumdetails, listSongs);
		}
		Typeface regular = TypefaceResources.getRegular(getSherlockActivity());

		Button btnPlayAlbum = (Button) view.findViewById(R.id.btn_browsealbum_play);
		btnPlayAlbum.setTypeface(regular);
		btnPlayAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playAlbum();

			}
		});

		Button btnQueueAlbum = (Button) view.findViewById(R.id.btn_browsealbum_queue);
		btnQueueAlbum.setTypeface(regular);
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

		return view;
	}

	public void playAlbum() {
		MusicHelpers.playAlbumList(getSherlockActivity(), al);
		dismiss();
	}

	public void queueAlbum() {
		MusicHelpers.queueAlbumList(getSherlockActivity(), al);
		// The Crouton note appears on the host activity, so it is still visible after the dialog
		// is dismissed.
		Crouton.showText(getSherlockActivity(), "Queueing: " + al.getTitle(), BlackPlayer.QUICKQUEUE);
		dismiss();
	}


	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.release();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
		// Row 0 is inert and row 1 is the play-all entry; track rows start at index 2.
		if (pos == 0) {
			// Do nothing
		} else if (pos == 1) {
			playAllTracks();
		} else {
			Song s = (Song) adapter.getItem(pos);
			try {
				// The queue is cleared, the tapped song is added and playback starts. Then up to
				// 50 of the following songs are appended, skipping any of type 4. E.g. tapping row
				// 5 appends getItem(6), getItem(7), and so on. Any exception is only logged.
				int songID = s.getId();
				MusicHelpers.checkService(getSherlockActivity());
				MusicController.getInstance().clearPlayQueue();
				MusicController.getInstance().addSong(s.getData(), songID);
				MusicController.getInstance().play();
				int count = 0;
				for (int i = pos; i < adapter.getSize() && count < 50; i++) {
					s = (Song) adapter.getItem(i + 1);

					if (s.getType() != 4) {
						MusicController.getInstance().addSong(s.getData(), s.getId());
						count++;
					}
				}
			} catch (Exception e) {
				Log.e(tag, String.valueOf(e.getMessage()));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
		// Returning false for the two header rows leaves their long press unhandled; track rows
		// open the song dialog.
		if (pos == 0 || pos == 1) {
			return false;
		} else {
			Song s = (Song) adapter.getItem(pos);
			DialogHelpers.showSongDialog(s, getSherlockActivity());
		}
		return true;
	}

	private void playAllTracks() {
		if (adapter != null) {
			MusicHelpers.checkService(getSherlockActivity());
			MusicController mc = MusicController.getInstance();
			mc.clearPlayQueue();
			for (Song s : adapter.getItemList()) {
				// Entries with id -1 are left out. The queue is shuffled after it is filled and
				// before play is called.
				if (s.getId() != -1) {
					mc.addSong(s.getData(), s.getId());
				}
			}
			mc.shufflePlayQueue();
			mc.play();
			dismiss();
		}
	}

	@Override
	public void onResume() {
		// Registered only while resumed; onPause removes the observer so no callbacks reach a
		// paused fragment.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// On a "SongChanged" event the list redraws, letting the adapter reflect the new current
		// song.
		if (event.getPropertyName() == "SongChanged") {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
