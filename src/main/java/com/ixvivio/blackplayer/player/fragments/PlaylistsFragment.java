/*
 * Lists the user's playlists, loading them off the UI thread into a shared PlayListListAdapter,
 * and offers dialogs to play, queue, browse, delete, rename or create a playlist.
 * onActivityCreated builds the adapter and a footer "create" entry, then starts a
 * FasterPlaylistLoader whose onPostExecute hands the results to the adapter, hides the progress
 * bar and reveals the footer. A tap reads a preference to choose between playing and browsing the
 * playlist, while a long press opens an action dialog. Its delete and rename entries open further
 * dialogs that change the same adapter in place. Creating a playlist swaps in a fresh adapter and
 * runs the loader again.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.listadapter.PlayListListAdapter;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends SherlockFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
	/**
	 * Shared by the list view, the loader and the dialog callbacks; showCreatePlaylistDialog
	 * replaces it with a new, empty instance before reloading.
	 */
	private PlayListListAdapter adapter;
	private ListView playListView;
	private TextView tvFooter;
	/**
	 * Holds the most recently started load task so that onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> loader;
	
	private static final String tag = "PlaylistsFragment";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_playlist, container, false);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		playListView = (ListView) getSherlockActivity().findViewById(R.id.list_playlist);
		tvFooter = new TextView(getSherlockActivity());
		
		// A fragment instance that already holds a non-empty adapter from an earlier view reuses
		// it and starts no load; otherwise a new adapter is made and the loader fills it.
		if(adapter == null || adapter.isEmpty()){
			adapter = new PlayListListAdapter(getSherlockActivity());
			// On Jelly Bean the progress bar is hidden at once, and onPostExecute skips its
			// fade-out there.
			if(BlackPlayer.isJellyBean){
				ProgressBar progress_playlistloading = (ProgressBar) getSherlockActivity().findViewById(R.id.progress_playlistloading);
				progress_playlistloading.setVisibility(View.GONE);
			}
			// On ICS and later the task runs on the MusicHelpers.extraWorkers executor; older
			// versions use the default execute path.
			if (BlackPlayer.isICS) {
				loader = (new FasterPlaylistLoader()).executeOnExecutor(MusicHelpers.extraWorkers, new Void[] { null });
			} else {
				loader = (new FasterPlaylistLoader()).execute(new Void[] { null });
			}
			// The footer stays hidden until onPostExecute makes it visible, so "create" is not
			// offered while the list is still loading.
			tvFooter.setVisibility(View.INVISIBLE);

		} else{
			ProgressBar progress_playlistloading = (ProgressBar) getSherlockActivity().findViewById(R.id.progress_playlistloading);
			progress_playlistloading.setVisibility(View.GONE);
		}
		playListView.setOnItemClickListener(this);
		
		tvFooter.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));
		tvFooter.setGravity(Gravity.CENTER);
		tvFooter.setText("CREATE EMPTY PLAYLIST");
		tvFooter.setBackgroundDrawable(getSherlockActivity().getResources().getDrawable(R.drawable.selector_controllerbuttons));
		tvFooter.setTextSize(15);
		tvFooter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCreatePlaylistDialog();
				
			}
		});
		// AbsListView.LayoutParams is used because the footer becomes a child of the ListView.
		tvFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// On older Android versions addFooterView throws if it is called after setAdapter, so the
		// footer has to be added before the adapter is set below.
		playListView.addFooterView(tvFooter);
		
		playListView.setAdapter(adapter);
		
		
		playListView.setOnItemLongClickListener(this);

		playListView.setDivider(null);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loader != null){
			// cancel(false) does not interrupt a running query, but a cancelled task does not
			// receive onPostExecute, so it will not touch views that are being torn down.
			loader.cancel(false);
		}
	}
	
	/**
	 * Fetches every playlist with its member count in doInBackground and applies the result to the
	 * UI in onPostExecute.
	 */
	private class FasterPlaylistLoader extends AsyncTask<Void, Void, Void>{
		List<Playlist> tempList;
		@Override
		protected Void doInBackground(Void... params) {
			tempList = PlaylistHelpers.getAllPlaylistsWithMembersCount(getSherlockActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A null activity means the fragment has been detached while the query ran, so there
			// are no views to update.
			if(getSherlockActivity() == null) return;
			
			// A null or empty result leaves the adapter unchanged, so it keeps whatever items it
			// had before.
			if(tempList != null && !tempList.isEmpty() && adapter != null){
				adapter.setItems(tempList);
			}
			
			ProgressBar progress_playlistloading = (ProgressBar) getSherlockActivity().findViewById(R.id.progress_playlistloading);
			// The fade-out runs only before Jelly Bean, because on Jelly Bean the bar was never
			// shown.
			if(progress_playlistloading != null && !BlackPlayer.isJellyBean){
				progress_playlistloading.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.progress_fadeout));
				progress_playlistloading.setVisibility(View.GONE);
			}
			tvFooter.setVisibility(View.VISIBLE);
			playListView.startAnimation(AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fragment_start));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(adapter == null)return;
		// The list has no header views, so the click position indexes the adapter directly.
		Playlist p = (Playlist) adapter.getItem(position);
		if (p != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
			// With no stored value the tap browses. Only the exact string "Play artist, album,
			// playlist" plays the playlist instead.
			String behavior = sp.getString("player_behavior_on_select", "Browse artist, album, playlist");
			String behav_play = "Play artist, album, playlist";
			if(behavior.equals(behav_play)){
				PlaylistHelpers.playPlaylist(getSherlockActivity(), p.getId());
			} else{
				PlaylistHelpers.showPlaylistDetailsActivity(p, getSherlockActivity());
			}
			
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns true only when a dialog was opened, which consumes the long press.
		boolean b = false;
		if(adapter == null)return b;
			final Playlist p = (Playlist) adapter.getItem(position);
		if (p != null) {
			getPlaylistDialog(p, getSherlockActivity());
			b = true;
		}
		return b;
	}
	
	/**
	 * Gets the AlertDialog box for playlists 
	 * @param p The playlist we want the dialog for
	 * @param a Requires an activity
	 * @return The shown dialog, or null if p or a is null
	 */
	public final AlertDialog getPlaylistDialog(final Playlist p, final Activity a){
		if(p == null || a == null){
			Log.e(tag, "Exception in getArtistDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(p.getTitle());
		// The order of these labels must match the item indexes checked in onClick below: 0 Play,
		// 1 Queue, 2 Browse, 3 Delete, 4 Rename.
		final List<String> list = new ArrayList<String>();
		list.add("Play");
		list.add("Queue");
		list.add("Browse");
		list.add("Delete");
		list.add("Rename");

		// This local adapter feeds only the popup and shadows the fragment's playlist adapter
		// inside this method.
		final PopupListAdapter adapter = new PopupListAdapter(a, list);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					PlaylistHelpers.playPlaylist(a, p.getId());
				} else if(item == 1){
					PlaylistHelpers.queuePlaylist(a, p.getId());
				} else if(item == 2){
					PlaylistHelpers.showPlaylistDetailsActivity(p, a);
				} else if(item == 3){
					showDeletePlaylistPopup(p, a);
				} else if(item == 4){
					showRenamePlaylistPopup(p, a);
				}
				// Delete and Rename have already opened their own dialogs, so closing this menu
				// leaves them on screen.
				if(dialog != null) {
					dialog.cancel();
				}
			}
		});

		builder.setCancelable(true);
		
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	/**
	 * Asks for confirmation before deleting. The entry leaves the fragment's list only when
	 * PlaylistHelpers reports that the delete succeeded, and null is returned without a dialog if
	 * either argument is null.
	 */
	public AlertDialog showDeletePlaylistPopup(final Playlist p, final Activity a){
		if(p == null || a == null){
			Log.e(tag, "Exception in showCreateNewPlaylistPopup, a or c is null");
			return null;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(a);
		alert.setMessage("Delete playlist?");

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				if(PlaylistHelpers.deletePlaylist(a, p.getId())){
					// Here adapter refers to the fragment's playlist adapter, so the row
					// disappears without a reload.
					adapter.remove(p);
					Crouton.makeText(a, p.getTitle() + " deleted", de.keyboardsurfer.android.widget.crouton.Style.INFO).show();
				} else{
					Crouton.makeText(a, "Failed to delete", de.keyboardsurfer.android.widget.crouton.Style.ALERT).show();
				}
				
			    dialog.cancel();
			}
		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        dialog.cancel();
		    }
		});
		AlertDialog dialog = alert.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Prompts for a title, prefilled with "My Playlist" and fully selected so that typing replaces
	 * it, and creates an empty playlist under that title. On success the whole list is reloaded
	 * rather than patched.
	 */
	private void showCreatePlaylistDialog() {
		if(getSherlockActivity() == null) return;
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		alert.setTitle("Create new playlist");
		if(BlackPlayer.isHoneycomb) {
			alert.setMessage("Playlist title:");
		}
		final EditText tb = new EditText(getSherlockActivity());
		tb.setSingleLine(true);
		tb.setTypeface(TypefaceResources.getRegular(getSherlockActivity()));
		tb.setText("My Playlist");
		tb.selectAll();
		alert.setView(tb);

		alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String title = tb.getText().toString();
				// The list is empty, so the new playlist starts with no songs.
				List<Song> songsToAdd = new ArrayList<Song>();
				boolean success = PlaylistHelpers.createNewPlaylist(title, songsToAdd, getSherlockActivity());
			
				if(success) {
					Crouton.makeText(getSherlockActivity(), title + " created", Style.INFO).show();
					ProgressBar progress_playlistloading = (ProgressBar) getSherlockActivity().findViewById(R.id.progress_playlistloading);
					if(!BlackPlayer.isJellyBean) progress_playlistloading.setVisibility(View.VISIBLE);
					// The new, empty adapter is shown at once while the loader refills it, and the
					// progress bar is reshown except on Jelly Bean.
					adapter = new PlayListListAdapter(getSherlockActivity());
					ListView playListView = (ListView) getSherlockActivity().findViewById(R.id.list_playlist);
					playListView.setAdapter(adapter);
					if (BlackPlayer.isICS) {
						loader = (new FasterPlaylistLoader()).executeOnExecutor(MusicHelpers.extraWorkers, new Void[] { null });
					} else {
						loader = (new FasterPlaylistLoader()).execute(new Void[] { null });
					}
				} else{
					Crouton.makeText(getSherlockActivity(), "Failed create playlist", Style.ALERT).show();
				}
				dialog.cancel();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		// Focusing the text box and setting the soft-input mode makes the keyboard open together
		// with the dialog.
		tb.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		dialog.show();
	}
	
	
	/**
	 * Renames a playlist.
	 * This is done by deleting the old one and make a new one with the same songs.
	 * @param p The playlist to rename
	 * @param a Requires an activity
	 * @return The shown dialog, or null if p or a is null
	 */
	public final AlertDialog showRenamePlaylistPopup(final Playlist p, final Activity a){
		if(p == null || a == null){
			Log.e(tag, "Exception in showCreateNewPlaylistPopup, a or c is null");
			return null;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(a);
		alert.setTitle("Rename playlist");
		if(BlackPlayer.isHoneycomb) {
			alert.setMessage("Playlist title:");
		}
		

		final EditText tb = new EditText(a);
		tb.setTypeface(TypefaceResources.getRegular(a));
		tb.setText(p.getTitle());
		tb.selectAll();
		alert.setView(tb);

		alert.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String title = tb.getText().toString();
				// The songs are read before the delete because afterwards the old playlist id no
				// longer has any members.
				List<Song> songsToAdd = PlaylistHelpers.getSongsForPlaylist(a, p.getId());
				boolean delSuccess = false;
				// A rename is a delete followed by a create with the same songs, so the title only
				// changes if both steps succeed.
				delSuccess = PlaylistHelpers.deletePlaylist(a, p.getId());
				boolean success = false;
				
				if(delSuccess){
					success = PlaylistHelpers.createNewPlaylist(title, songsToAdd, a);
					if(success) {
						Crouton.makeText(a, "Playlist renamed to " + title, Style.INFO).show();
						p.setTitle(title);
						// createNewPlaylist returns only a boolean, so the new id is looked up by
						// title and stored in the existing entry.
						p.setId(PlaylistHelpers.idForPlaylistName(title, a));
						adapter.notifyDataSetChanged();
					} else{
						// The original playlist is re-created under its old title so its songs
						// are kept, and the list entry gets the new id.
						if(PlaylistHelpers.createNewPlaylist(p.getTitle(), songsToAdd, a)){
							// The re-created playlist has a new id, so the entry is pointed at it.
							p.setId(PlaylistHelpers.idForPlaylistName(p.getTitle(), a));
							adapter.notifyDataSetChanged();
						} else{
							// If re-creating under the old title also fails, the playlist is gone
							// from storage, so its row is dropped.
							adapter.remove(p);
						}
						Crouton.makeText(a, "Failed rename playlist", Style.ALERT).show();
					}
				} else{
					// The delete failed, so the playlist and its row stay as they were.
					Crouton.makeText(a, "Failed to rename playlist", Style.ALERT).show();
				}
				
				dialog.cancel();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		tb.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		dialog.show();
		return dialog;
	}
}
