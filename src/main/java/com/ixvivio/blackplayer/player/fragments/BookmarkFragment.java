/*
 * Shows the songs of one bookmarked album, artist, playlist or genre kept in default
 * SharedPreferences, or a search box for choosing one when no bookmark is set. reloadViews picks
 * the mode from the stored id and type. In bookmark mode it fills a song adapter from
 * MusicHelpers.bookmarkCache or starts BookmarkLoader, which resolves the songs by type, prepends
 * a "Play all songs" row and caches them. In search mode it wires a SearchListAdapter to the text
 * box. selectBookmark writes or clears the preferences, notifies a ViewPagerActivity host and
 * calls reloadViews again, so every mode switch goes through it.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.GenreHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.listadapter.SearchListAdapter;
import com.ixvivio.blackplayer.player.listadapter.SimpleSongAdapter;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarkFragment extends SherlockFragment implements
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		PropertyChangeListener {
	private static final String tag = "BookmarkFragment";
	
	/**
	 * Sentinel stored for both the bookmark id and type when no bookmark is set, and returned by
	 * their getters when the keys are absent.
	 */
	private static final int INVALID_ID = -1;

	private SimpleSongAdapter adapter;
	private SearchListAdapter searchAdapter;
	private ProgressBar progress_albumdetails;
	private AsyncTask<Void, Void, Void> loader;
	private View footerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		View result = inflater.inflate(R.layout.fragment_bookmark, container,
				false);
		return result;
	}

	/**
	 * Read from the default preferences on every call, so a value committed by selectBookmark is
	 * seen by the next reloadViews or loader run.
	 */
	public int getBookmarkId() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());
		return prefs.getInt("bookmark_id", INVALID_ID);
	}

	public int getBookmarkType() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());
		return prefs.getInt("bookmark_type", INVALID_ID);
	}

	public String getBookmarkTitle() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getSherlockActivity());
		return prefs.getString("bookmark_title", "");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		reloadViews();

		super.onActivityCreated(savedInstanceState);
	}

	private void reloadViews() {
		ListView listSongs = (ListView) getView().findViewById(R.id.list_songs);

		progress_albumdetails = (ProgressBar) getView().findViewById(
				R.id.progress_songlistloading);

		EditText tvSearch = (EditText) getView().findViewById(
				R.id.tv_bookmark_search);
		tvSearch.setTypeface(TypefaceResources
				.getRegular(getSherlockActivity()));
		// Bookmark mode needs both id and type to be set; if either still holds -1, the search
		// view is shown instead.
		if (getBookmarkId() != INVALID_ID && getBookmarkType() != INVALID_ID) {
			tvSearch.setVisibility(View.GONE);
			// reloadViews runs again after every bookmark change, so any previous adapter is
			// released before it is replaced.
			if (adapter != null) {
				adapter.release();
			}

			adapter = new SimpleSongAdapter(getActivity(),
					new ArrayList<Song>());

			// Add footer
			if (footerView == null) {
				TextView tvFooter = new TextView(getSherlockActivity());
				tvFooter.setTypeface(TypefaceResources
						.getRegular(getSherlockActivity()));
				tvFooter.setGravity(Gravity.CENTER);
				tvFooter.setText("Remove bookmark");
				tvFooter.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.selector_controllerbuttons));
				tvFooter.setTextSize(18);
				tvFooter.setLayoutParams(new ListView.LayoutParams(
						ListView.LayoutParams.MATCH_PARENT,
						ListView.LayoutParams.WRAP_CONTENT));
				footerView = tvFooter;
			}

			listSongs.setOnItemClickListener(this);
			listSongs.setOnItemLongClickListener(this);
			listSongs.addFooterView(footerView);

			listSongs.setAdapter(adapter);

			// A non-empty cached list is shown at once and the footer armed here; otherwise the
			// loader fetches the songs and its onPostExecute arms the footer. The cache is a
			// SoftReference, so get() returns null once the garbage collector has reclaimed the
			// list.
			if (MusicHelpers.bookmarkCache != null
					&& MusicHelpers.bookmarkCache.get() != null
					&& !MusicHelpers.bookmarkCache.get().isEmpty()) {
				adapter.setItems(MusicHelpers.bookmarkCache.get());
				if (progress_albumdetails != null)
					progress_albumdetails.setVisibility(View.GONE);

				footerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectBookmark(null);
					}
				});
			} else {
				if (progress_albumdetails != null)
					progress_albumdetails.setVisibility(View.VISIBLE);
				loader = new BookmarkLoader().execute((Void) null);
			}
		}
		// Show searchview
		else {

			// Leaving bookmark mode drops the cached songs, so a later bookmark never shows the
			// previous one's list.
			if (MusicHelpers.bookmarkCache != null)
				MusicHelpers.bookmarkCache.clear();

			tvSearch.setVisibility(View.VISIBLE);
			progress_albumdetails.setVisibility(View.GONE);
			if (footerView != null)
				listSongs.removeFooterView(footerView);

			searchAdapter = new SearchListAdapter(getActivity(), false, null);
			// Each change re-runs the search with the whole current text, and the call below fills
			// the list with whatever text is already present.
			tvSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (searchAdapter != null)
						searchAdapter.search(s.toString());

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			searchAdapter.search(tvSearch.getText().toString());
			listSongs.setAdapter(searchAdapter);
			listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					AbstractMusic selectedMusic = (AbstractMusic) searchAdapter
							.getItem(position);

					if (selectedMusic != null) {

						// Results of type 4 are ignored; any other result becomes the new
						// bookmark.
						if (selectedMusic.getType() != 4) {
							selectBookmark(selectedMusic);
						}
					}
				}
			});
			listSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// Long presses are not handled in search mode; returning false leaves the
					// event to the list.
					return false;
				}
			});
		}

		listSongs.setSmoothScrollbarEnabled(true);
		listSongs.setFastScrollEnabled(true);
		listSongs.startAnimation(AnimationUtils.loadAnimation(
				getSherlockActivity(), R.anim.fragment_start));
	}

	/** Sets a new bookmark, or removes it when music is null */
	private void selectBookmark(AbstractMusic music) {

		if (music != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
			// commit() writes synchronously, so the preferences already hold the new values when
			// reloadViews reads them below.
			prefs.edit().putInt("bookmark_type", music.getType())
					.putString("bookmark_title", music.getTitle())
					.putInt("bookmark_id", music.getId()).commit();
		} else {
			// Reset
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
			// Both keys are set back to -1, which the getters report as unset, and the cache is
			// cleared so the next bookmark loads fresh.
			prefs.edit().putInt("bookmark_type", INVALID_ID)
					.putString("bookmark_title", null)
					.putInt("bookmark_id", INVALID_ID).commit();
			if (MusicHelpers.bookmarkCache != null)
				MusicHelpers.bookmarkCache.clear();
		}

		if (getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity()).onBookmarkChange();
		}

		reloadViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loader != null)
			loader.cancel(false);

		if (adapter != null) {
			adapter.release();
		}
	}

	public void changeToController() {
		if (getSherlockActivity() instanceof ViewPagerActivity) {
			((ViewPagerActivity) getSherlockActivity())
					.switchContent("Now Playing");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// In bookmark mode position 0 is the "Play all songs" row added by BookmarkLoader.
		if (adapter != null && pos == 0) {
			// This should play randomized
			playAllTracks();
		} else if (adapter != null) {
			Song song = (Song) adapter.getItem(pos);
			if (song == null) {
				Log.e(tag, "Clicked Song was NULL!");
			}

			else {
				try {
					int songID = song.getId();
					MusicHelpers.checkService(getSherlockActivity());
					MusicController.getInstance().clearPlayQueue();
					MusicController.getInstance()
							.addSong(song.getData(), songID);
					MusicController.getInstance().play();
					int count = 0;
					// Up to 65 songs after the tapped one are queued, starting at pos + 1 and
					// stopping before getSize(), so tapping pos 3 of 100 rows queues rows 4 to 68,
					// skipping type 4.
					for (int i = pos + 1; i < adapter.getSize()
							&& (count < 65); i++, 
							count++) {
						song = (Song) adapter.getItem(i);
						if (song != null) {
							if (song.getType() != 4)
								MusicController.getInstance().addSong(song.getData(),
										song.getId());
						}
					}
				} catch (Exception e) {
					// play() has already run, so songs queued before the exception stay queued and
					// playing.
					Log.e(tag, "Exception in BookmarkFragment", e);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Long-pressing any row but the placeholder opens the song dialog and consumes the event.
		if (adapter != null && pos != 0) {
			Song song = (Song) adapter.getItem(pos);
			DialogHelpers.showSongDialog(song, getSherlockActivity());
			return true;
		}
		return false;
	}

	/**
	 * Queues every non-null row except the id -1 placeholder, then shuffles and plays; the host
	 * activity stays open.
	 */
	private void playAllTracks() {
		if (adapter != null) {
			MusicHelpers.checkService(getSherlockActivity());
			MusicController controller = MusicController.getInstance();
			controller.clearPlayQueue();
			for (Song favouriteSong : adapter.getItemList()) {
				if (favouriteSong != null && favouriteSong.getId() != -1)
					controller.addSong(favouriteSong.getData(),
							favouriteSong.getId());
			}
			controller.shufflePlayQueue();
			controller.play();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName() == "SongChanged") {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		// Registration here is paired with removal in onPause, so change events arrive only while
		// the fragment is resumed.
		MusicController.getInstance().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MusicController.getInstance().removeObserver(this);
		super.onPause();
	}

	private class BookmarkLoader extends AsyncTask<Void, Void, Void> {
		List<Song> resultList;

		@Override
		protected Void doInBackground(Void... params) {
			// Type and id are read again on the worker thread and mapped to a query: 3 for album
			// songs, 2 for artist songs, 8 for playlist songs and 7 for genre members. Any other
			// type leaves resultList null.
			int typeId = getBookmarkType();
			int mediaId = getBookmarkId();

			if (typeId != INVALID_ID && mediaId != INVALID_ID) {
				if (typeId == 3)
					resultList = MusicHelpers.getAlbumSongs(mediaId,
							getSherlockActivity());
				else if (typeId == 2)
					resultList = ArtistHelpers.getArtistSongs(mediaId,
							getSherlockActivity());
				else if (typeId == 8)
					resultList = PlaylistHelpers.getSongsForPlaylist(
							getSherlockActivity(), mediaId);
				else if (typeId == 7)
					resultList = GenreHelpers.getGenreMembers(
							getSherlockActivity(), mediaId);
			
				// A null or empty result skips both the placeholder and the cache; onPostExecute
				// then removes the bookmark.
				if (resultList == null || resultList.isEmpty())
					return null;
				
				// First item plays all songs of the bookmark, shuffled
				Song firstItem = new Song(-1, "", "Play all songs",
						"Randomized", 0,0);
				resultList.add(0, firstItem);

				// Cache bookmarkList
				MusicHelpers.bookmarkCache = new SoftReference<List<Song>>(
						resultList);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips all view work once the fragment is no longer attached to an activity.
			if (getActivity() != null) {
				ListView listSongs = (ListView) getActivity().findViewById(
						R.id.list_songs);
				if (adapter == null) {
					adapter = new SimpleSongAdapter(getActivity(),
							new ArrayList<Song>());
					listSongs.setAdapter(adapter);
				}

				adapter.setItems(resultList);

				// The footer's "Remove bookmark" action is armed only after loading finishes, when
				// the song list is in place.
				footerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectBookmark(null);
					}
				});
				if (progress_albumdetails != null)
					progress_albumdetails.setVisibility(View.GONE);

				// For example, a bookmarked playlist that now has no songs, or a type other than
				// 2, 3, 7 or 8, clears the bookmark, and reloadViews switches to the search view.
				if (resultList == null || resultList.isEmpty())
					selectBookmark(null);
			}
		}
	}
}
