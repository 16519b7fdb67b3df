/*
 * Shows albums as a list filled by a background task that either reads the MediaStore albums table
 * sorted by title or reuses the list in MusicHelpers.albumListCache. Consecutive rows with the
 * same title are folded into one Album, and the extra rows are attached to it as grouped albums.
 * The adapter starts empty; onPostExecute hides the progress bar and hands the list over. A tap
 * plays the album or opens its details, depending on the "player_behavior_on_select" preference,
 * and a long press opens the album dialog.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.AlbumBigListAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying albums in a list.
 */
public class AlbumBigFragment extends SherlockFragment {

	/**
	 * Held so onDestroy can cancel a load still in progress.
	 */
	private AsyncTask<Void, Void, Void> loader;
	private AlbumBigListAdapter adapter;
	
	private ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_albums, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The preferences object is captured by the click listener, and getString runs on each
		// tap, so a changed setting applies without rebuilding the view.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		
		progressBar = (ProgressBar) getView().findViewById(R.id.progress_albumloading);
		ListView listAlbums = (ListView) getView().findViewById(R.id.list_albums);
		
		adapter = new AlbumBigListAdapter(getActivity(), null);

		// The adapter field is set before the task starts, so onPostExecute can fill it whenever
		// the task finishes.
		loader = new AlbumListLoader().execute((Void) null);
		listAlbums.setSmoothScrollbarEnabled(true);
		listAlbums.setAdapter(adapter);
		
		listAlbums.setSmoothScrollbarEnabled(true);
		listAlbums.setFastScrollEnabled(true);
		listAlbums.setScrollbarFadingEnabled(true);
		
		listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Only the exact value "Play artist, album, playlist" plays the album; any other
				// value, including the default used when the key is unset, opens the album
				// details.
				if(sp.getString("player_behavior_on_select", "Browse artist, album, playlist").equals("Play artist, album, playlist")) {
					MusicHelpers.playAlbumList(getSherlockActivity(), (Album) adapter.getItem(pos));
				} else {
					MusicHelpers.showAlbumDetailsActivity((Album) adapter.getItem(pos), getSherlockActivity());
				}
			}
		});
		listAlbums.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				AlertDialog dial = DialogHelpers.showAlbumDialog((Album) adapter.getItem(pos), getSherlockActivity());
				return dial != null;	
			}
		});
		super.onActivityCreated(savedInstanceState);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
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
   			// The query runs when the cache was never set, when the garbage collector has cleared
   			// the soft reference, or when the list holds one album or none; for example, a cached
   			// list of size 1 is reloaded, while size 2 is reused as is.
   			if(MusicHelpers.albumListCache == null || MusicHelpers.albumListCache.get() == null || MusicHelpers.albumListCache.get().size()<=1) {
   				String[] projection = new String[]{ 
   						MediaStore.Audio.Albums._ID,
   						MediaStore.Audio.Albums.ALBUM,
   						MediaStore.Audio.Albums.NUMBER_OF_SONGS
   				};
   				
   				// Without an attached activity there is no resolver to query, so albumList stays
   				// null and the adapter is later given null.
   				if(getSherlockActivity() != null) {
   					Cursor cursor; 
   					cursor = getSherlockActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.AlbumColumns.ALBUM + " ASC");
   					
   					List<Album> tempList = new ArrayList<Album>(cursor.getCount());
   					final int id = 0;
   					final int albumColumn = 1;
   			    	final int songCountColumn = 2;
   			    	String albumName; 

   					Album currentAlbum;
   					Album lastAlbum = null;

   					while (cursor.moveToNext()) {
   			    		albumName = cursor.getString(albumColumn);
   						currentAlbum = new Album(
   								cursor.getInt(id), 
   								albumName,
   								cursor.getInt(songCountColumn));
   						
   						// Because rows come sorted by title, equal titles are adjacent; for
   						// example, titles A, A, B give two entries, with the second A attached to
   						// the first through addGroupAlbum.
   						if (lastAlbum == null || !albumName.equals(lastAlbum.getTitle())) {
   							tempList.add(currentAlbum);
   							lastAlbum = currentAlbum;
   						} else {
   							lastAlbum.addGroupAlbum(currentAlbum);
   						}
   			    	}
   					cursor.close();
   					albumList = tempList;
   					// The new list replaces the shared cache behind a SoftReference, so the memory
   					// can be reclaimed; AlbumGridFragment reads and writes the same field.
   					MusicHelpers.albumListCache = new SoftReference<List<Album>>(tempList);
   					if(getSherlockActivity() == null) return null;

   				} else {
   					return null;
   				}
   			} else {
   				albumList = MusicHelpers.albumListCache.get();
   			}
   			
   			return null;
   		}
   		
   		@Override
   		protected void onPostExecute(Void result) {
   			// If the fragment has been detached by the time the load ends, the views are left
   			// untouched.
   			if(getSherlockActivity() != null) {
   				if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
   				if(adapter != null) adapter.setItems(albumList);
   			}
   		}
   		
   	}

}
