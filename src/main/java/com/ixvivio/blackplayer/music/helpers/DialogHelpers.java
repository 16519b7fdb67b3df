package com.ixvivio.blackplayer.music.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Genre;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.AlbumArtPickerActivity;
import com.ixvivio.blackplayer.player.activities.TagEditActivity;
import com.ixvivio.blackplayer.player.listadapter.PopupListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * A class with helper methods to instantiate AlertDialog(s) for commonly used pop-ups.
 */
public final class DialogHelpers {

	private static final String tag = "DialogHelpers";

	/**
	 * 
	 * Shows a dialog for when a user long-clicks a Song. Will show the
	 * options (0=play, 1=queue, 2=queue last, 3=add/remove favorite,
	 * 4=go to album, 5=go to artist, 6=add to playlist, 7=edit)
	 * 
	 * @param s
	 *            The Song to instantiate the dialog from.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showSongDialog(final Song s,
			final SherlockFragmentActivity c) {
		if (s == null || c == null) {
			Log.e(tag, "Exception in showSongDialog, s or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(s.getTitle());
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("Play");
		popUpList.add("Queue");
		popUpList.add("Queue last");
		// Read once when the dialog is built, so the label at position 3 and the action taken on
		// click stay in step even if the favorite state changes while the dialog is open.
		final boolean isFavorite = PlaylistHelpers.isFavorite(s, c);
		if (isFavorite)
			popUpList.add("Remove from Favorites");
		else
			popUpList.add("Add to favorites");
		popUpList.add("Album");
		popUpList.add("Artist");
		popUpList.add("Add to playlist");
		popUpList.add("Edit (BETA)");

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							MusicHelpers.playSongWithoutClearingQueue(s, c);
						} else if (pos == 1) {
							MusicController.getInstance().addSongFirst(
									s.getData(), s.getId());
							Crouton.makeText(c,
									s.getTitle() + " queued", Style.INFO)
									.show();
						} else if (pos == 2) {
							MusicController.getInstance().addSong(
									s.getData(), s.getId());
							Crouton.makeText(c,
									s.getTitle() + " queued", Style.INFO)
									.show();
						} else if (pos == 3) {
							if (isFavorite) {
								PlaylistHelpers
										.removeFavorite(s.getId(), c);
							} else {
								PlaylistHelpers.addFavorite(s.getId(),
										c);
							}
						} else if (pos == 4) {
							MusicHelpers.showAlbumDetailsActivity(
									s.getAlbumId(), c);
						} else if (pos == 5) {
							MusicHelpers.showArtistDetailsActivity(
									s.getArtist(), c);
						} else if (pos == 6) {
							// Playlist
							DialogHelpers.showAddSongToPlaylistDialog(s, c);
						} else if (pos == 7) {
							// Edit
							DialogHelpers.showEditDialogFragment(s, c);
						}
						if (dialog != null) {
							dialog.cancel();
						}
					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		// If show throws, the exception is discarded and the unshown dialog is still returned.
		// This is the only builder here that guards show.
		try {
			alert.show();
		} catch (Exception e) {
		}
		return alert;
	}

	/**
	 * Positions here must match the order of popUpList above; adding or moving an item means
	 * renumbering every branch, and the same holds for each long-click dialog below.
	 */
	public static final void showEditDialogFragment (AbstractMusic m, SherlockFragmentActivity c) {

		// Edits an Album, Artist, Genre or Song through the same fragment, handed over as a
		// Serializable under the key "Music". Any existing fragment tagged "dialog" is removed in
		// the same transaction, so at most one such dialog is attached.
		FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.anim.logo_hold, R.anim.fade_in);

		Fragment prev = c.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// With the transaction on the back stack, Back pops the edit dialog.
		ft.addToBackStack(null);

		// Create and show the dialog.

		TagEditActivity d = new TagEditActivity();
		Bundle args = new Bundle();
		args.putSerializable("Music", m);
		d.setArguments(args);
		// show commits the transaction, so the remove, the animations and the back stack entry
		// take effect together. The tag must stay "dialog" to match the lookup above.
		d.show(ft, "dialog");
	}

	/**
	 * 
	 * Shows a PopupList for when a user long-clicks a Album (options) 0=Play,
	 * 1=Queue, Browse, Add to playlist.
	 * 
	 * @param a
	 *            The Album to instantiate the dialog from.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showAlbumDialog(final Album a,
			final SherlockFragmentActivity c) {
		if (a == null || c == null) {
			Log.e(tag, "Exception in showAlbumDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(a.getTitle());
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("Play");
		popUpList.add("Queue");
		popUpList.add("Browse");
		popUpList.add("Add to playlist");
		popUpList.add("Auto Download new album art");
		popUpList.add("Manually get new Album art");
		popUpList.add("Edit (BETA)");

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							MusicHelpers.playAlbumList(c, a);
						} else if (pos == 1) {
							MusicHelpers.queueAlbumList(c, a);
							Crouton.makeText(c, a.getTitle() + " queued",
									Style.INFO).show();
						} else if (pos == 2) {
							MusicHelpers.showAlbumDetailsActivity(a.getId(), c);
						} else if (pos == 3) {
							// Add to playlist
							DialogHelpers.showAddSongToPlaylistDialog(
									MusicHelpers.getAlbumSongs(a, c), c);
						} else if (pos == 4) {
							// Auto download album art
							DialogHelpers.showGetAlbumArtDialog(a, c);
						} else if (pos == 5) {
							// Manually get new album art
							final Intent in = new Intent(c, AlbumArtPickerActivity.class);
							// Passing the Album as an extra requires it to be Serializable or
							// Parcelable.
							in.putExtra("Album", a);
							// The calling activity's onActivityResult must check for this same
							// request code to pick up the chosen art.
							c.startActivityForResult(in, 4252);
						} else if (pos == 6) {
							// Edit
							DialogHelpers.showEditDialogFragment(a, c);
						}
						if (dialog != null) {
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
	 * 
	 * Shows a Dialog for when a user long-clicks a Artist (options) 0=Play,
	 * 1=Queue, Browse, Add to playlist
	 * 
	 * @param a
	 *            The Artist to instantiate the dialog from.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showArtistDialog(final Artist a,
			final SherlockFragmentActivity c) {
		if (a == null || c == null) {
			Log.e(tag, "Exception in getArtistDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(a.getTitle());
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("Play");
		popUpList.add("Queue");
		popUpList.add("Browse");
		popUpList.add("Add to playlist");
		popUpList.add("Edit (BETA)");
		
		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							ArtistHelpers.playArtist(c, a.getId());
						} else if (pos == 1) {
							ArtistHelpers.queueArtist(c, a.getId());
							Crouton.makeText(c, a.getTitle() + " queued",
									Style.INFO).show();
						} else if (pos == 2) {
							MusicHelpers.showArtistDetailsActivity(a, c);
						} else if (pos == 3) {
							// Add to playlist
							DialogHelpers.showAddSongToPlaylistDialog(
									ArtistHelpers.getArtistSongs(a.getId(), c),
									c);
						} else if (pos == 4) {
							// Edit
							DialogHelpers.showEditDialogFragment(a, c);
						}
						if (dialog != null) {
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
	 * 
	 * Shows a Dialog for when a user long-clicks a Playlist (options) 0=Play,
	 * 1=Queue, 2=Browse, 3=Delete, 4=Rename
	 * 
	 * @param a
	 *            The playlist to instantiate the dialog from.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showPlaylistDialog(final Playlist a,
			final Activity c) {
		// Takes a plain Activity, since none of these options opens a fragment.
		if (a == null || c == null) {
			Log.e(tag, "Exception in showPlaylistDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(a.getTitle());
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("Play");
		popUpList.add("Queue");
		popUpList.add("Browse");
		popUpList.add("Delete");
		popUpList.add("Rename");

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							PlaylistHelpers.playPlaylist(c, a.getId());
						} else if (pos == 1) {
							PlaylistHelpers.queuePlaylist(c, a.getId());
							Crouton.makeText(c, a.getTitle() + " queued",
									Style.INFO).show();
						} else if (pos == 2) {
							PlaylistHelpers.showPlaylistDetailsActivity(a, c);
						} else if (pos == 3) {
							// Delete
							DialogHelpers.showDeletePlaylistPopup(a, c);
						} else if (pos == 4) {
							// Rename
							DialogHelpers.showRenamePlaylistPopup(a, c);
						}
						if (dialog != null) {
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
	 * 
	 * Shows a Dialog for when a user wants to add a List of Songs to a Playlist
	 * 
	 * @param songList
	 *            The List of Songs to add to the playlist
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showAddSongToPlaylistDialog(
			final List<Song> songList, final Activity c) {
		// An empty list returns null with no dialog, like a null argument.
		if (songList == null || songList.isEmpty() || c == null) {
			Log.e(tag, "Exception in showAddSongToPlaylistDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle("Select playlist");
		final List<String> popUpList = new ArrayList<String>();
		// Row 0 is always the create entry, so playlist rows are offset by one: tapping row 3
		// selects playlists.get(2).
		popUpList.add("- Create new playlist");
		final List<Playlist> playlists = PlaylistHelpers
				.getAllPlaylistsWithoutMembers(c);

		for (Playlist p : playlists) {
			popUpList.add(p.getTitle());
		}

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							// Create new
							showCreateNewPlaylistPopup(songList, c);
						} else {
							Playlist p = playlists.get(pos - 1);
							if (p == null) {
								// Returns before the cancel below, so a null entry skips the
								// dismiss call.
								return;
							}
							boolean status = PlaylistHelpers
									.addSonglistToPlaylist(c, songList,
											p.getId());
							if (status) {
								Crouton.makeText(
										c,
										songList.size() + " tracks" + " added to "
												+ p.getTitle(), Style.INFO)
										.show();
							} else {
								Crouton.makeText(c,
										"Failed to add tracks",
										Style.ALERT).show();
							}
						}
						if (dialog != null) {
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
	 * 
	 * Shows a Dialog for when a user wants to add a Song to a Playlist
	 * 
	 * @param s
	 *            The Song to add to the playlist
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showAddSongToPlaylistDialog(final Song s,
			final Activity c) {
		if (s == null || c == null) {
			Log.e(tag, "Exception in showAddSongToPlaylistDialog, a or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle("Select playlist");
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("- Create new playlist");
		final List<Playlist> playlists = PlaylistHelpers
				.getAllPlaylistsWithoutMembers(c);
		for (Playlist p : playlists) {
			popUpList.add(p.getTitle());
		}

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							// Create new
							List<Song> songList = new ArrayList<Song>(2);
							songList.add(s);
							showCreateNewPlaylistPopup(songList, c);

						} else {
							Playlist p = playlists.get(pos - 1);
							if (p == null) {
								return;
							}
							boolean status = PlaylistHelpers.addSongToPlaylist(
									s, p, c);
							if (status) {
								Crouton.makeText(
										c,
										s.getTitle() + " added to "
												+ p.getTitle(), Style.INFO)
										.show();
							} else {
								Crouton.makeText(c,
										"Failed to add track",
										Style.ALERT).show();
							}
						}
						if (dialog != null) {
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
	 * 
	 * Shows a Dialog for when a user wants to delete a Playlist.
	 * 
	 * @param p
	 *            The {@link com.ixvivio.blackplayer.music.Playlist Playlist} to be deleted.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showDeletePlaylistPopup(final Playlist p,
			final Activity c) {
		// The log text names another method; only the message is affected.
		if (p == null || c == null) {
			Log.e(tag, "Exception in showCreateNewPlaylistPopup, a or c is null");
			return null;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setMessage("Delete playlist?");
		alert.setPositiveButton(android.R.string.yes,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean status = PlaylistHelpers.deletePlaylist(c,
								p.getId());
						if (status) {
							Crouton.makeText(c,
									p.getTitle() + " deleted", Style.INFO)
									.show();
						} else {
							Crouton.makeText(c,
									"Failed to delete", Style.ALERT).show();
						}
						dialog.cancel();
					}
				});
		alert.setNegativeButton(android.R.string.no,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelled.
						dialog.cancel();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
		return dialog;
	}

	/**
	 * 
	 * Shows a Dialog for when a user wants to add create a new Playlist. Used
	 * when creating a Playlist with one or multiple songs.
	 * 
	 * @param songList
	 *            The List of Song to be added to the newly created Playlist.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showCreateNewPlaylistPopup(
			final List<Song> songList, final Activity c) {
		if (songList == null || c == null) {
			Log.e(tag, "Exception in showCreateNewPlaylistPopup, a or c is null");
			return null;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle("Create new playlist");
		// The prompt text is only added when BlackPlayer.isHoneycomb is set; the input field is
		// shown either way.
		if (BlackPlayer.isHoneycomb)
			alert.setMessage("Playlist title:");
		// Set an EditText view to get user input
		final EditText input = new EditText(c);
		input.setSingleLine(true);

		// The default title is preselected, so typing replaces it instead of appending to it.
		input.setText("My Playlist");
		input.setTypeface(TypefaceResources.getRegular(c));
		input.selectAll();
		alert.setView(input);

		alert.setPositiveButton("Create",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// The raw input goes through unchanged, including an empty or
						// whitespace-only title; the toast reports whatever createNewPlaylist
						// returns.
						boolean status = PlaylistHelpers.createNewPlaylist(value,
								songList, c);
						if (status) {
							Crouton.makeText(c, value + " created",
									Style.INFO).show();

						} else {
							Crouton.makeText(c,
									"Failed create playlist", Style.ALERT).show();
						}
						dialog.cancel();
					}
				});

		alert.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelled.
						dialog.cancel();
					}
				});
		AlertDialog dialog = alert.create();
		// Focus and the soft input mode are set after create (which makes getWindow available) and
		// before show, so the keyboard opens with the dialog.
		input.requestFocus();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		return dialog;
	}

	/**
	 * 
	 * Shows a Dialog for when a user wants to automatically download a new artwork for an album.
	 * 
	 * @param a
	 *            The Album to get an artwork for.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showGetAlbumArtDialog(final Album a,
			final Activity c) {
		if (a == null || c == null) {
			Log.e(tag, "Exception in showGetAlbumArtDialog, a or c is null");
			return null;
		}
		// Without a connection nothing is started and null is returned instead of a dialog.
		if (!BlackPlayer.hasInternet(c)) {
			Toast.makeText(c, "No internet connection.", Toast.LENGTH_SHORT)
					.show();
			return null;
		}
		// ProgressDialog is a subclass of AlertDialog, which is why it can be returned from this
		// method.
		final ProgressDialog dialog = new ProgressDialog(c);
		dialog.setMessage("Getting Album Art");
		dialog.setIndeterminate(true);

		final AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
			// Written on the background thread and read in onPostExecute; AsyncTask makes the
			// write visible to the UI thread.
			private boolean success;

			protected Void doInBackground(Void... params) {
				try {
					success = MusicHelpers.getNewAlbumArt(a, c);
				} catch (Exception e) {
					// Any exception from the download counts as a failure rather than ending the
					// task.
					Log.e(tag, "Error in getALbumArt dialog", e);
					success = false;
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// Runs on the UI thread and dismisses the progress dialog before the result toast
				// is shown.
				dialog.cancel();
				if (success) {
					Toast.makeText(c, "New Album art downloaded and set.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(c, "Failed to get new Album art.",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The task starts before the dialog is shown. It only touches the dialog in onPostExecute,
		// which runs on the UI thread after this method has returned.
		downloadTask.execute();

		dialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				// cancel(true) may interrupt the download. A cancelled AsyncTask calls onCancelled
				// instead of onPostExecute, so no result toast appears after Cancel.
				downloadTask.cancel(true);
				dialog.cancel();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * 
	 * Shows a Dialog for when a user wants to rename a Playlist.
	 * 
	 * @param p
	 *            The {@link com.ixvivio.blackplayer.music.Playlist Playlist} to be renamed.
	 * @param c
	 *            The Activity calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showRenamePlaylistPopup(Playlist p,
			final Activity c) {
		if (p == null || c == null) {
			Log.e(tag, "Exception in showCreateNewPlaylistPopup, a or c is null");
			return null;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle("Rename playlist");
		// This prompt depends on BlackPlayer.isICS, not the Honeycomb flag used when creating a
		// playlist.
		if (BlackPlayer.isICS)
			alert.setMessage("Playlist title:");

		// The parameter is not final, so this final copy is what the click listener captures.
		final Playlist p1 = p;

		// Set an EditText view to get user input
		final EditText input = new EditText(c);

		input.setText(p1.getTitle());
		input.selectAll();
		alert.setView(input);

		alert.setPositiveButton("Rename",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						// A rename is done as read, delete, then create under the new title. The
						// songs must be read before the delete, because the delete drops the
						// playlist's membership.
						List<Song> songList = PlaylistHelpers
								.getSongsForPlaylist(c, p1.getId());
						boolean status = PlaylistHelpers.deletePlaylist(c,
								p1.getId());
						// If the delete succeeds but the create fails, the playlist is created again
						// under its old title from the local songList.
						if (status) {
							status = PlaylistHelpers.createNewPlaylist(value,
									songList, c);
							if (status) {
								Crouton.makeText(c,
										"Playlist renamed to " + value,
										Style.INFO).show();
								// The new playlist has a new id, so p1 takes it along with the
								// title.
								p1.setTitle(value);
								p1.setId(PlaylistHelpers.idForPlaylistName(value, c));
							} else {
								PlaylistHelpers.createNewPlaylist(p1.getTitle(),
										songList, c);
								p1.setId(PlaylistHelpers.idForPlaylistName(p1.getTitle(), c));
								Crouton.makeText(c,
										"Failed rename playlist", Style.ALERT)
										.show();
							}
						} else {
							Crouton.makeText(c,
									"Failed to rename playlist", Style.ALERT)
									.show();
						}
						dialog.cancel();
					}
				});

		alert.setNegativeButton("Cancel",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelled.
						dialog.cancel();
					}
				});
		AlertDialog dialog = alert.create();

		input.requestFocus();
		// Same ordering as the create dialog: the soft input mode is set before show so the
		// keyboard opens with the dialog.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
		return dialog;
	}

	/**
	 * 
	 * Shows a Dialog for when a user long-clicks a Genre. (Options will be, 0=Play, 1=Queue, 2=Browse, 3=Add to playlist, 4=Edit)
	 * 
	 * @param g
	 *            The {@link Genre} to use when populating the dialog.
	 * @param c
	 *            The {@link com.actionbarsherlock.app.SherlockFragmentActivity SherlockFragmentActivity} calling this dialog.
	 * @return The dialog
	 */
	public static final AlertDialog showGenreDialog(final Genre g,
			final SherlockFragmentActivity c) {
		if (g == null || c == null) {
			Log.e(tag, "Exception in showGenreDialog, g or c is null");
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(g.getTitle());
		final List<String> popUpList = new ArrayList<String>();
		popUpList.add("Play");
		popUpList.add("Queue");
		popUpList.add("Browse");
		popUpList.add("Add to playlist");
		popUpList.add("Edit");

		builder.setAdapter(new PopupListAdapter(c, popUpList),
				new DialogInterface.OnClickListener() {
					// Positions follow popUpList: 0 play, 1 queue, 2 browse, 3 add to playlist, 4
					// edit.
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							GenreHelpers.playGenre(c,
									g.getId());
						} else if (pos == 1) {
							GenreHelpers.queueGenre(c, g.getId());
							Crouton.makeText(c, g.getTitle() + " queued",
									Style.INFO).show();
						} else if (pos == 2) {
							MusicHelpers.showGenreDetails(g, c);
						} else if (pos == 3) {
							// Add to playlist
							DialogHelpers.showAddSongToPlaylistDialog(
									GenreHelpers.getGenreMembers(c,
											g.getId()), c);
						} else if (pos == 4) {
							// Edit
							DialogHelpers.showEditDialogFragment(g, c);
						}
						if (dialog != null) {
							dialog.cancel();
						}
					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
}
