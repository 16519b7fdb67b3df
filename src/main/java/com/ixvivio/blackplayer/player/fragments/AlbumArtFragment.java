/*
 * Shows the album library as a list; a tap opens AlbumArtPickerActivity for that album and a long
 * press shows the shared album dialog instead. The adapter is built in onActivityCreated with the
 * layout's progress bar and is released in onDestroy. When the picker returns RESULT_OK for the
 * GET_ALBUM request, the adapter is told its data changed so the rows redraw.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.player.activities.AlbumArtPickerActivity;
import com.ixvivio.blackplayer.player.listadapter.AlbumListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

public class AlbumArtFragment extends SherlockFragment {
	private static final String tag = "AlbumArtFragment";
	private AlbumListAdapter adapter;
	
	/**
	 * Request code shared by startAlbumArtActivity and onActivityResult; the two stay in step
	 * because both read this field.
	 */
	private int GET_ALBUM = 69;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the host container's background before the fragment layout is inflated into it.
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_albumart, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// In immersive mode the library root's padding is removed; if the root is missing, this is
		// only logged.
		if(BlackPlayer.isImmersive) {
			View v = getView().findViewById(R.id.library_root);
			if(v != null) v.setPadding(0, 0, 0, 0);
			else Log.e(tag, "Library root not found!!!");
		}
		
		
		final ListView listSongs = (ListView) getView().findViewById(R.id.list_songs);
		listSongs.setDivider(null);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setFastScrollEnabled(true);
		listSongs.setScrollbarFadingEnabled(false);
		
		listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				startAlbumArtActivity((Album) adapter.getItem(pos));
			}
		});
		listSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				AlertDialog dial = DialogHelpers.showAlbumDialog((Album) adapter.getItem(pos), getSherlockActivity());
				// Returning true consumes the long press so the tap listener does not also fire,
				// which happens only when the helper returned a dialog.
				return dial != null;
			}
		});
		
		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress_songlistloading);
		adapter = new AlbumListAdapter(getActivity(), progressBar, true);
		listSongs.setAdapter(adapter);

		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onDestroy() {
		if(adapter != null) adapter.release();
		super.onDestroy();
	}
	
	private void startAlbumArtActivity(Album item) {
		// A null album starts nothing, so no picker opens without an album extra.
		if(item != null) {
			Intent in = new Intent(getSherlockActivity(), AlbumArtPickerActivity.class);
			in.putExtra("Album", item);
			startActivityForResult(in, GET_ALBUM);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GET_ALBUM) {
			if(resultCode == getSherlockActivity().RESULT_OK) {
				adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
