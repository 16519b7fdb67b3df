/*
 * Lists the device's music genres from MediaStore and opens or plays one when tapped. The adapter
 * is filled from the shared SoftReference cache in MusicHelpers when it holds more than one genre;
 * otherwise GenreLoader queries MediaStore in the background, refills that cache and hands the
 * array to the adapter. In immersive mode the root padding is removed and a 48 dp spacer header is
 * added, so click handlers shift list positions down by one. A preference chooses whether a tap
 * plays the genre or shows its details.
 */
package com.ixvivio.blackplayer.player.fragments;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.GenreHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.GenreListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.Utils;

import java.lang.ref.SoftReference;

public class GenreFragment extends SherlockFragment implements 
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private GenreListAdapter adapter;
	private AsyncTask<Void, Void, Void> loader;
	/**
	 * Captured once in onActivityCreated so the header and the position offset in the click
	 * handlers always agree.
	 */
	private boolean isImmersive;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_genre, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		isImmersive = BlackPlayer.isImmersive;
		if(isImmersive){
			View v = getView().findViewById(R.id.library_root);
			if(v != null){
				v.setPadding(0, 0, 0, 0);
			} else {
				Log.e("Immersive", "Library root not found!!!");
			}
		}
		
		ListView listSongs = (ListView) getView().findViewById(R.id.list_albums);
		
		if(isImmersive){
			View headerView = new View(getSherlockActivity());
			// The spacer takes up 48 dp at the top of the list; its size is converted from dp to
			// pixels for the current screen.
			headerView.setLayoutParams(new AbsListView.LayoutParams(-1, Utils.convertDpToPixel(48, getSherlockActivity())));
			listSongs.addHeaderView(headerView);
		}
		
		if(adapter == null || adapter.isEmpty()) {
			adapter = new GenreListAdapter(getActivity());

			// A cached array of one genre or fewer is treated as missing and triggers a reload;
			// the cache may also have been cleared because it is only softly held.
			if (MusicHelpers.genreArrayCache != null
					&& MusicHelpers.genreArrayCache.get() != null
					&& MusicHelpers.genreArrayCache.get().length > 1) {
				adapter.setItems(MusicHelpers.genreArrayCache.get());
			} else {
				final ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progress_albumloading);
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				// On ICS and later the loader runs on the MusicHelpers.extraWorkers executor; on
				// older versions it uses the default execute.
				if(BlackPlayer.isICS){
					loader = new GenreLoader().executeOnExecutor(MusicHelpers.extraWorkers, (Void) null);
				} else {
					loader = new GenreLoader().execute((Void) null);
				}
				
			}
			listSongs.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fragment_start));
		}
		
		listSongs.setAdapter(adapter);
		listSongs.setSmoothScrollbarEnabled(false);
		listSongs.setScrollbarFadingEnabled(false);
		listSongs.setOnItemClickListener(this);
		listSongs.setOnItemLongClickListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if(loader != null){
			// Passing true may interrupt the loader thread in the middle of a query.
			loader.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int i;
		if(isImmersive){
			// In immersive mode the spacer header takes list position 0, so position 1 is adapter
			// item 0.
			i = position - 1;
		} else {
			i = position;
		}
		
		try {
			Genre g = (Genre) adapter.getItem(i);

			if (g != null) {
				DialogHelpers.showGenreDialog(g, getSherlockActivity());
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int i;
		if(isImmersive){
			i = position - 1;
		} else {
			i = position;
		}

		// A tap on the immersive spacer header maps to -1 and is ignored.
		if (i < 0) {
			return;
		}

		Genre g = (Genre) adapter.getItem(i);

		if (g != null) {
			String behavior = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity())
							.getString("player_behavior_on_select", "Browse artist, album, playlist");

			// Only the exact value "Play artist, album, playlist" plays the genre; the default and
			// any other value show the genre details.
			if (behavior.equals("Play artist, album, playlist")) {
				GenreHelpers.playGenre(getSherlockActivity(), g.getId());
			} else {
				MusicHelpers.showGenreDetails(g, getSherlockActivity());
			}
		}
	}
	
	private final class GenreLoader extends AsyncTask<Void, Void, Void> {
		private Genre[] genreResult;
		
		@Override
		protected Void doInBackground(Void... params) {
			Cursor genrecursor = null;
			String[] proj1 = { MediaStore.Audio.Genres.NAME,
					MediaStore.Audio.Genres._ID,

			};
			if(getSherlockActivity() != null){
				try {
					// The query asks for name then _ID in ascending name order, so column 0 is the
					// title and column 1 the id below.
					genrecursor = getSherlockActivity().getContentResolver().query(
							MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj1, null,
							null, "name ASC");
					if(genrecursor == null){
						// A null cursor or a failed query ends the task with genreResult still
						// null.
						return null;
					}
				} catch (Exception e) {
					return null;
				}
				
				if (genrecursor != null && genrecursor.moveToFirst()) {
					// The array is sized to the row count and filled in cursor order, so genres
					// stay sorted by name.
					genreResult = new Genre[genrecursor.getCount()];
					int i = 0;
					
					do {
						Genre g = new Genre();
						g.setTitle(genrecursor.getString(0));
						int genreId = genrecursor.getInt(1);
						g.setId(genreId);
						
						genreResult[i++] = g;
					} while (genrecursor.moveToNext());
					
					// The shared cache is only replaced when at least one row was read.
					MusicHelpers.genreArrayCache = new SoftReference<Genre[]>(genreResult);
				}
		
				if(genrecursor != null){
					genrecursor.close();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(getSherlockActivity() != null){
				View root = getView();
				// The progress bar is hidden before the detach check, so it goes away even when
				// the list is not updated.
				ProgressBar progressBar = root == null ? null : (ProgressBar) root
						.findViewById(R.id.progress_albumloading);
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
				
				if(getSherlockActivity() == null || isDetached() || adapter == null){
					return;
				}
				
				// genreResult can be null here when the query failed or returned no rows.
				adapter.setItems(genreResult);
			}			
		}
	}
}
