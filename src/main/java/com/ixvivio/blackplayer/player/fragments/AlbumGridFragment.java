/*
 * Shows album art in a grid, filled from MusicHelpers.albumListCache when it holds more than one
 * album, or else by a background MediaStore query that also records each album's artist.
 * Consecutive rows with the same title are folded into one Album, and the resulting list replaces
 * the shared cache. The adapter is rebuilt only when it is missing or empty, so a fragment whose
 * adapter survives keeps its items and skips the reload. Taps play or browse the album according
 * to the "player_behavior_on_select" preference, long presses open the album dialog, and an OK
 * result for request code 4252 rebinds the grid.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.AlbumGridListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying albumArt in a gridlayout.
 */
public class AlbumGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Kept so onDestroy can cancel a load still running.
	 */
	private AsyncTask<Void, Void, Void> loader;
	private AlbumGridListAdapter adapter;
	
	private ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the host container's background before the grid layout is inflated into it.
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_albumgrid, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// In immersive mode the library root's padding is removed; if the root is missing, this is
		// only logged.
		if(BlackPlayer.isImmersive) {
			View v = getView().findViewById(R.id.library_root);
			if(v != null) v.setPadding(0, 0, 0, 0);
			else Log.e("Immersive", "Library root not found!!!");
			
		}
		progressBar = (ProgressBar) getView().findViewById(R.id.progress_albumgridloading);
		GridView gridAlbums = (GridView) getView().findViewById(R.id.gridview_album);

		// When the view is recreated and this instance still holds a filled adapter, that adapter
		// is reused, and both the load and the start animation are skipped.
		if(adapter == null || adapter.isEmpty()) {
			adapter = new AlbumGridListAdapter(getActivity(), null);

			// A missing, collected, or one-element cache starts a fresh load with the progress bar
			// shown; otherwise the cached items are set at once, without a background task.
			if(MusicHelpers.albumListCache == null || MusicHelpers.albumListCache.get() == null || MusicHelpers.albumListCache.get().size()<=1) {
				progressBar.setVisibility(View.VISIBLE);
				loader = new AlbumListLoader().execute((Void) null);
			} else {
				adapter.setItems(MusicHelpers.albumListCache.get());
			}
			gridAlbums.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fragment_start));
		}
		gridAlbums.setAdapter(adapter);
		
		gridAlbums.setSmoothScrollbarEnabled(false);
		gridAlbums.setScrollbarFadingEnabled(true);
		
		gridAlbums.setOnItemClickListener(this);
		gridAlbums.setOnItemLongClickListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The preference is read on every tap; only the exact play value plays the album, and
		// anything else opens its details.
		if(PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("player_behavior_on_select", "Browse artist, album, playlist").equals("Play artist, album, playlist")) {
			MusicHelpers.playAlbumList(getSherlockActivity(), (Album) adapter.getItem(pos));
		} else {
			MusicHelpers.showAlbumDetailsActivity((Album) adapter.getItem(pos), getSherlockActivity());
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Returning true consumes the long press, which happens only when the helper returned a
		// dialog.
		AlertDialog dial = DialogHelpers.showAlbumDialog((Album) adapter.getItem(pos), getSherlockActivity());
		return dial != null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is a literal, so whatever starts the activity for this result must use
		// the same number.
		if(requestCode == 4252) {
			if(resultCode == getSherlockActivity().RESULT_OK && adapter != null) {
				// A cell rebinds only for another album: a new adapter round makes the grid bind its cells anew.
				((GridView) getView().findViewById(R.id.gridview_album)).setAdapter(adapter);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from running, so a cancelled load never touches the
		// adapter or the progress bar.
		if(loader != null) loader.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	/** Async Task to load albumList in background */
   	private class AlbumListLoader extends AsyncTask<Void, Void, Void> {
   		
   		private List<Album> albumList;
   		
   		@Override
   		protected Void doInBackground(Void... params) {
   				// A NullPointerException here ends the load and is logged. ContentResolver.query may
   				// return a null cursor, for example. albumList then stays null and onPostExecute
   				// passes null to the adapter.
   				try {
   				// Unlike the list loader, the cache is not checked here, because onActivityCreated
   				// starts this task only when the cache is unusable; the artist column is also
   				// requested.
   				String[] projection = new String[]{ 
   						MediaStore.Audio.Albums._ID,
   						MediaStore.Audio.Albums.ALBUM,
   						MediaStore.Audio.Albums.NUMBER_OF_SONGS,
   						MediaStore.Audio.Albums.ARTIST
   				};
   				
   				if(getSherlockActivity() != null) {
   					Cursor cursor; 
   					cursor = getSherlockActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.AlbumColumns.ALBUM + " ASC");
   					
   					List<Album> tempList = new ArrayList<Album>(cursor.getCount());
   					final int id = 0;
   					final int albumColumn = 1;
   			    	final int songCountColumn = 2;
   			    	final int artistColumn = 3;
   			    	String albumName; 

   					Album currentAlbum;
   					Album lastAlbum = null;

   					while (cursor.moveToNext()) {
   			    		albumName = cursor.getString(albumColumn);
   						currentAlbum = new Album(
   								cursor.getInt(id), 
   								albumName,
   								cursor.getInt(songCountColumn));
   						// The artist is taken from column 3, so each album carries its artist as
   						// well as its title and song count.
   						currentAlbum.setArtist(cursor.getString(artistColumn));
   						
   						// Because rows come sorted by title, equal titles are adjacent; for
   						// example, titles A, A, B give two entries, with the second A attached to
   						// the first.
   						if (lastAlbum == null || !albumName.equals(lastAlbum.getTitle())) {
   							tempList.add(currentAlbum);
   							lastAlbum = currentAlbum;
   						} else {
   							lastAlbum.addGroupAlbum(currentAlbum);
   						}
   			    	}
   					cursor.close();
   					albumList = tempList;
   					// Replaces the shared cache that onActivityCreated checks, so the next view
   					// creation can skip the query while the reference survives.
   					MusicHelpers.albumListCache = new SoftReference<List<Album>>(tempList);

   				} 
   				} catch(NullPointerException e) {
   					Log.e("AlbumGridFragment", "Loading the album list failed", e);
   				}
   			return null;
   		}
   		
   		@Override
   		protected void onPostExecute(Void result) {
   			if(getSherlockActivity() != null) {
   				// The bar is set to GONE, so it no longer takes up space in the layout once the
   				// grid is filled.
   				if(progressBar != null) progressBar.setVisibility(View.GONE);
   				if(adapter != null) adapter.setItems(albumList);
   			}
   		}
   		
   	}

}
