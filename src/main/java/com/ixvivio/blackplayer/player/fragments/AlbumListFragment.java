/*
 * Shows the device's albums in a list and routes taps and long presses on its rows to album
 * actions. onActivityCreated sets up the list, adds a 48dp blank header when
 * BlackPlayer.isImmersive is set, and attaches an AlbumListAdapter, reusing the one kept from an
 * earlier view if it still has items. Both click handlers read the isImmersive value captured
 * there and shift positions by one to skip that header. A successful result for request 4252 makes
 * the adapter redraw its rows.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.AlbumListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.Utils;

public class AlbumListFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Outlives the fragment's view, so a recreated view can reuse the loaded albums instead of
	 * building a new adapter.
	 */
	private AlbumListAdapter adapter;
	/**
	 * Copied once per onActivityCreated, so the click handlers use the same header setting as the
	 * list they were attached to.
	 */
	private boolean isImmersive;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_albums,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		isImmersive = BlackPlayer.isImmersive;
		// In immersive mode the library root drops its padding, and the blank header added below
		// becomes the space above the first row.
		if (isImmersive) {
			View libraryRoot = getView().findViewById(R.id.library_root);
			if (libraryRoot != null)
				libraryRoot.setPadding(0, 0, 0, 0);
			else
				Log.e("Immersive", "Library root not found!!!");
		}

		ListView listSongs = (ListView) getView().findViewById(
				R.id.list_albums);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);
		listSongs.setScrollbarFadingEnabled(false);

		if (isImmersive) {
			View headerView = new View(getSherlockActivity());
			headerView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, Utils.convertDpToPixel(48f,
							getSherlockActivity())));

			listSongs.addHeaderView(headerView);
		}

		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);

		ProgressBar progressBar = (ProgressBar) getView().findViewById(
				R.id.progress_albumloading);
		// Only a null or empty adapter is rebuilt, with the progress bar to report loading, and
		// only then does the list play the start animation; a reused adapter appears without it.
		if (adapter != null && !adapter.isEmpty()) {
			Log.i("AlbumListAdapter", "Reused List Adapter.");
		} else {
			adapter = new AlbumListAdapter(getSherlockActivity(), progressBar,
					false);
			listSongs.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.fragment_start));
		}
		listSongs.setAdapter(adapter);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		AlertDialog dial;
		// The immersive header view shifts all positions by one
		if (isImmersive) {
			position--;
		}
		// On the header the position becomes -1; that case, or any other exception from the lookup
		// or the dialog, ends in false, so the press is not consumed.
		try {
			dial = DialogHelpers.showAlbumDialog((Album) adapter
					.getItem(position), getSherlockActivity());

			// Only a non-null dialog counts as handling the long press.
			if (dial != null)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isImmersive) {
			position--;
		}
		// With the immersive header, a tap on row 0 becomes -1 and is ignored; row 1 maps to album
		// 0.
		if (position < 0) {
			return;
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());
		// Taps open the album details unless the preference holds exactly the play value; a
		// missing preference falls back to the browse default.
		if (sp.getString("player_behavior_on_select",
				"Browse artist, album, playlist").equals(
				"Play artist, album, playlist")) {
			MusicHelpers.playAlbumList(getSherlockActivity(),
					(Album) adapter.getItem(position));
		} else {
			MusicHelpers.showAlbumDetailsActivity(
					(Album) adapter.getItem(position), getSherlockActivity());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so the rows are redrawn only when the launched screen finished
		// successfully.
		if (requestCode == 4252 && resultCode == -1) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
