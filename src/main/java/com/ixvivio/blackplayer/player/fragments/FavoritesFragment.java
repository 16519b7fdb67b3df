/*
 * Lists the user's favorite songs with a synthetic "Play all Favorites" row first and an "ADD
 * TRACKS" footer. FavoriteListLoader reads the favorites in the background and installs them in
 * the shared adapter; taps play a song and queue the following ones, while long presses open a
 * per-song action dialog. The footer starts PlaylistAddingActivity for a result, and any returned
 * result for that request reloads the list. While resumed, the fragment observes MusicController
 * so song changes redraw the rows; onPause removes it again.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.PlaylistAddingActivity;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.listadapter.SimpleSongAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends SherlockFragment 
	implements PropertyChangeListener, View.OnClickListener,
	AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private static final String tag = "FavoritesFragment";
	
	private SimpleSongAdapter adapter;
	private ListView lvFavorites;
	
	private AsyncTask<Void, Void, Void> loader;

	/**
	 * Request code used to recognise the result of the add-tracks activity in onActivityResult.
	 */
	private int REQUEST_ADD_TRACKS = 290;
	
	private TextView tvFooter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the result code is, emptying the adapter first so old rows are not
		// shown during the reload.
		if (requestCode == REQUEST_ADD_TRACKS) {
			if (adapter != null) {
				adapter.setItems(new ArrayList<Song>());
			}
			loader = new FavoriteListLoader().execute((Void) null);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void startAddActivity() {
		Intent in = new Intent(getSherlockActivity(),
				PlaylistAddingActivity.class);
		in.putExtra("Playlist",
				PlaylistHelpers
						.getFavoritesPlaylistWithoutMembers(getSherlockActivity()));
		
		startActivityForResult(in, REQUEST_ADD_TRACKS);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		tvFooter = new TextView(getSherlockActivity());
		
		lvFavorites = (ListView) getActivity().findViewById(R.id.list_favorites);
		// An existing non-empty adapter is reused without reloading; only a fresh or empty one
		// triggers a load, and the footer stays hidden until that load finishes.
		if(adapter == null || adapter.isEmpty()){
			adapter = new SimpleSongAdapter(getActivity(), null);
			loader = new FavoriteListLoader().execute((Void) null);
			
			tvFooter.setVisibility(TextView.INVISIBLE);
		}
		
		tvFooter.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));
		tvFooter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tvFooter.setText("ADD TRACKS");
		tvFooter.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_controllerbuttons));
		tvFooter.setTextSize(17);
		tvFooter.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		tvFooter.setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		lvFavorites.addFooterView(tvFooter);
		
		lvFavorites.setAdapter(adapter);
		lvFavorites.setDivider(null);
		lvFavorites.setSmoothScrollbarEnabled(BlackPlayer.isJellyBean);
		lvFavorites.setOnItemClickListener(this);
		lvFavorites.setOnItemLongClickListener(this);

		super.onActivityCreated(savedInstanceState);
	}

	private class FavoriteListLoader extends AsyncTask<Void, Void, Void> {
		private List<Song> favList;
		@Override
		protected Void doInBackground(Void... params) {
			List<Song> tempList = PlaylistHelpers
					.getFavoriteSongs(getSherlockActivity());
			
			// The "Play all Favorites" row, id -1, is only added when there is at least one
			// favorite; otherwise the list is empty, so the empty-state text can show.
			if (tempList != null && !tempList.isEmpty()) {
				Song playAllSong = new Song();
				playAllSong.setData("");
				playAllSong.setId(-1);
				playAllSong.setTitle("Play all Favorites");
				playAllSong.setArtist("");
				tempList.add(0, playAllSong);
			} else {
				tempList = new ArrayList<Song>(0);
			}
			favList = tempList;
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Skips all UI work once the fragment has no activity or view, or is detached.
			if (getSherlockActivity() == null || isDetached() || getView() == null) {
				return;
			}

			adapter.setItems(favList);
			if (favList == null || favList.isEmpty()) {
				TextView tvNoFound = (TextView) getView()
						.findViewById(R.id.tv_favorites_frag_info);
				tvNoFound.setVisibility(TextView.VISIBLE);
				tvNoFound.setTypeface(TypefaceResources
						.getRegular(getSherlockActivity()));
			} else {
				getView().findViewById(R.id.tv_favorites_frag_info).setVisibility(TextView.GONE);
			}
			
			lvFavorites.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fragment_start));	
			tvFooter.setVisibility(TextView.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			return;
		}
		
		@Override
		protected void onPreExecute() {
			return;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The first row is the "play all" entry
		if(position == 0){
			this.playAllTracks();
			return;
		}
		
		Song s = (Song) adapter.getItem(position);
	
		if(s != null){
			try {
				int songID = s.getId();
	
				MusicHelpers.checkService(getSherlockActivity());
				// Replaces the queue with the tapped song, then appends up to 25 of the songs
				// after it, skipping type 4: tapping position 3 of 40 songs queues items 4 to 28
				// when none are type 4.
				MusicController.getInstance().clearPlayQueue();
				MusicController.getInstance().addSong(s.getData(), songID);
				MusicController.getInstance().play();
				
				int count = 0;
				for(int i = position; i + 1 < adapter.getSize(); i++){
					if (count >= 25) {
						break;
					}
					
					s = (Song) adapter.getItem(i + 1);
					if (s.getType() != 4) {
						MusicController.getInstance().addSong(s.getData(), s.getId());
						count++;
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.toString());
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		
		
		// Returning false leaves the long press unconsumed, and the play-all row gets no dialog.
		if(position == 0){
			return false;
		}
		
		Song s = (Song) adapter.getItem(position);
		showSongDialog(s, getSherlockActivity());
		
		return true;
	}
	
	public AlertDialog showSongDialog(Song s, SherlockFragmentActivity c){
		AlertDialog alert;
		if (s != null && c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setTitle(s.getTitle());
			
			List<String> items = new ArrayList<String>();
			items.add("Play");
			items.add("Queue");
			items.add("Queue last");
			// Favorite state is read once when the dialog is built, and it sets both the label and
			// the action at index 3.
			boolean isFavorite = PlaylistHelpers.isFavorite(s, c);
			if(isFavorite){
				items.add("Remove from Favorites");
			} else {
				items.add("Add to favorites");
			}
			items.add("Album");
			items.add("Artist");
			items.add("Add to playlist");
			
			builder.setAdapter(new PopupListAdapter(c, items), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each index matches the position of the label added to items above,
							// so the order of items.add and of these branches must change
							// together.
							if (which == 0) {
								// play
								MusicHelpers.playSong(s, c);
							} else if (which == 1) {
								// queue first
								MusicController.getInstance().addSongFirst(s.getData(), s.getId());
							} else if (which == 2) {
								// queue last
								MusicController.getInstance().addSong(s.getData(), s.getId());
							} else if (which == 3) {
								// Favorites
								if(isFavorite){
									PlaylistHelpers.removeFavorite(s.getId(), c);
									// Removing also drops the song from this list right away;
									// adding does not refresh the list.
									adapter.removeItem(s);
								} else {
									PlaylistHelpers.addFavorite(s.getId(), c);
								}
							} else if (which == 4) {
								// go to album
								MusicHelpers.showAlbumDetailsActivity(s.getAlbumId(), c);
							} else if (which == 5) {
								// go to artist
								MusicHelpers.showArtistDetailsActivity(s.getArtist(), c);
							} else if (which == 6) {
								// Add to playlist
								DialogHelpers.showAddSongToPlaylistDialog(s, c);
							}
							
							// Every choice closes the dialog once its action has run.
							if (dialog != null) {
								dialog.cancel();
							}
						}
					});
			builder.setCancelable(true);
			
			alert = builder.create();
			alert.show();
		} else {
			Log.e(tag, "Exception in showSongDialog, s or c is null");
			// Returns null when the song or activity is missing, so callers must allow for no
			// dialog.
			alert = null;
		}	
		return alert;
	}
	
	private void playAllTracks(){
		MusicHelpers.checkService(getSherlockActivity());
		MusicController player = MusicController.getInstance();
		player.clearPlayQueue();

		for (Song s : adapter.getItemList()) {
			// Skips the synthetic play-all row (id -1) and any song with id 0.
			if(s.getId() != -1 && s.getId() != 0){
				player.addSong(s.getData(), s.getId());
			}
		}
		player.play();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if(event.getPropertyName() == "SongChanged"){
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		// Registration here and removal in onPause keep the fragment subscribed only while it is
		// resumed.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels an unfinished load and releases the adapter when the fragment is destroyed.
		if(loader != null){
			loader.cancel(false);
		}
		if(adapter != null){
			adapter.release();
		}
	}
	
	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		startAddActivity();
	}
}
