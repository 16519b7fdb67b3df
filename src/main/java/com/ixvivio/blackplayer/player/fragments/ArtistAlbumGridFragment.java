/*
 * Shows the albums of one artist as a grid; the artist comes from the fragment arguments under
 * "Artist". onActivityCreated loads that artist's albums by id on the calling thread, wraps them
 * in an AlbumGridListAdapter, and installs click and long-click listeners that look albums up
 * through that adapter. A tap plays the album or opens its details depending on the selection
 * preference, and a long press opens the album dialog. onDestroy releases the adapter.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.AlbumGridListAdapter;

import java.util.List;

public class ArtistAlbumGridFragment extends SherlockFragment {

	/**
	 * Set only when an artist was supplied and stays null otherwise, which is why onDestroy checks
	 * it before releasing.
	 */
	private AlbumGridListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_artistalbumgrid, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());
		ProgressBar progressBar = (ProgressBar) getView().findViewById(
				R.id.progress_albumgridloading);
		GridView gridAlbums = (GridView) getView().findViewById(
				R.id.gridview_album);

		Artist artist = (Artist) getArguments().getSerializable("Artist");
		if (artist == null) {
			// Without an artist there is nothing to show, so the host activity is closed; super is
			// still called on this path so the lifecycle call completes.
			getSherlockActivity().finish();
			super.onActivityCreated(savedInstanceState);
		} else {
			// The albums are fetched synchronously before the grid is filled, so the loading
			// indicator is hidden at once rather than after a background load.
			progressBar.setVisibility(View.GONE);
			List<Album> albumList = MusicHelpers.getAlbumsFromArtist(artist.getId(),
					getSherlockActivity());
			adapter = new AlbumGridListAdapter(getSherlockActivity(), albumList);
			gridAlbums.setAdapter(adapter);

			gridAlbums.setSmoothScrollbarEnabled(true);
			gridAlbums.setFastScrollEnabled(true);
			gridAlbums.setScrollbarFadingEnabled(true);
			gridAlbums.setAdapter(adapter);

			gridAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// sp is captured by the listener, so the preference is read at tap time and a
					// later change takes effect without rebuilding the grid.
					if (sp.getString("player_behavior_on_select",
							"Browse artist, album, playlist").equals(
							"Play artist, album, playlist")) {
						MusicHelpers.playAlbumList(getSherlockActivity(),
								(Album) adapter.getItem(position));
					} else {

						MusicHelpers.showAlbumDetailsActivity(
								(Album) adapter.getItem(position),
								getSherlockActivity());
					}

				}
			});

			gridAlbums.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					boolean result;
					// The press counts as handled whenever the dialog call returns normally,
					// whatever it returns; an exception is printed and yields false.
					try {
						DialogHelpers.showAlbumDialog(
								(Album) adapter.getItem(position),
								getSherlockActivity());
						result = true;
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
					return result;
				}
			});

			super.onActivityCreated(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			adapter.release();
	}

}
