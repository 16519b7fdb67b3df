/*
 * Shows the artist library as a list, where tapping an artist either plays it or opens its
 * details, depending on a stored preference, and a long press opens an artist dialog. onCreateView
 * inflates the layout, and onActivityCreated wires the list, its optional immersive spacer header
 * and both listeners. onPause saves the scroll position into static fields, and the next creation
 * that builds a fresh adapter restores it. Because the index and offset are static, every instance
 * of this fragment in the process shares them.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.ArtistListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.Utils;

public class ArtistListFragment extends SherlockFragment {
	private static final String tag = "ArtistFrag";
	/**
	 * Scroll position saved by onPause: the index of the first visible row and the pixel offset of
	 * its top edge, kept static so it outlives the fragment instance.
	 */
	private static int index = 0, top = 0;

	private ListView listSongs;

	private ArtistListAdapter adapter;
	
	/**
	 * Copied once from the global flag in onActivityCreated; it decides both whether the spacer
	 * header is added and whether the click handlers shift positions.
	 */
	private boolean isImmersive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		View result = inflater.inflate(R.layout.fragment_artists, container,
				false);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		isImmersive = BlackPlayer.isImmersive;

		if (isImmersive) {
			View libraryRoot = getView().findViewById(R.id.library_root);
			if (libraryRoot != null)
				libraryRoot.setPadding(0, 0, 0, 0);
			else
				Log.e("Immersive", "Library root not found!!!");
		}
		listSongs = (ListView) getView().findViewById(R.id.list_artists);
		if (isImmersive) {
			// In immersive mode an empty 48dp header occupies the top of the list, which also
			// pushes every adapter position one row down in the ListView.
			View headerView = new View(getSherlockActivity());
			headerView.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.MATCH_PARENT, Utils
							.convertDpToPixel(48, getSherlockActivity())));
			listSongs.addHeaderView(headerView);
		}
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);

		listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The header is ListView position 0, so click positions run one ahead of adapter
				// positions; tapping the first artist gives pos 1, and pos-- turns it into adapter
				// index 0.
				if (isImmersive)
					pos--;

				if (adapter != null) {
					Artist art = (Artist) adapter.getItem(pos);
					if (art != null) {
						SharedPreferences prefs;
						prefs = PreferenceManager
								.getDefaultSharedPreferences(getSherlockActivity());
						// Only the exact "Play artist, album, playlist" value plays the artist;
						// the default and any other value open the details screen.
						String behavior = prefs.getString("player_behavior_on_select", "Browse artist, album, playlist");

						if (behavior.equals("Play artist, album, playlist")) {
							ArtistHelpers.playArtist(getSherlockActivity(),
									art);
						} else {
							MusicHelpers.showArtistDetailsActivity(art,
									getSherlockActivity());
						}
						

					}
				}

			}
		});
		listSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				if (adapter != null) {
					if (isImmersive)
						pos--;
					Artist artist = (Artist) adapter.getItem(pos);
					if (artist != null) {
						DialogHelpers.showArtistDialog(artist,
								getSherlockActivity());
						return true;
					}
				}

				return false;
			}
		});

		// A new adapter is built only when none exists or it holds no items, and only then are the
		// saved position restored and the entry animation run; a non-empty adapter kept by this
		// instance is just reattached.
		if (adapter == null || adapter.isEmpty()) {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.progress_artistloading);
			adapter = new ArtistListAdapter(getSherlockActivity(), progressBar);
			listSongs.setAdapter(adapter);
			listSongs.setSelectionFromTop(index, top);
			listSongs.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.fragment_start));

		} else {
			listSongs.setAdapter(adapter);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		try {
			// Stores the first visible row and the top of its view, which is negative when that
			// row is partly scrolled off, so setSelectionFromTop can return to the same pixel
			// position; any failure is logged and leaves the previous values in place.
			index = listSongs.getFirstVisiblePosition();
			View v = listSongs.getChildAt(0);
			top = (v == null) ? 0 : (v.getTop());
		} catch (Throwable e) {
			Log.e(tag, "Error when saving scroll position", e);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
