/*
 * Presents every artist in the media store as a grid, filled either from an in-memory artist array
 * or by a background query. onActivityCreated tries MusicHelpers.artistArrayCache first; when that
 * is empty it installs an empty ArtistGridListAdapter and starts ArtistListLoader, which queries
 * artists, refreshes the shared cache and then gives the array to the adapter. The first visible
 * position is saved in a static field on pause and restored when a grid is next built, so it
 * carries over to new instances. Taps play or open the artist depending on the selection
 * preference, and long presses open the artist dialog.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.content.SharedPreferences;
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
import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.ArtistHelpers;
import com.ixvivio.blackplayer.music.helpers.DialogHelpers;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.listadapter.ArtistGridListAdapter;
import com.ixvivio.blackplayer.player.util.BlackPlayer;

import java.lang.ref.SoftReference;

public class ArtistGridFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Kept across view recreation; a non-empty adapter is reused without reloading or animating.
	 */
	private ArtistGridListAdapter adapter;
	/**
	 * Set only when a query is started, so onDestroy has nothing to cancel when the cache was
	 * used.
	 */
	private AsyncTask<Void, Void, Void> loader;
	/**
	 * Static, so all instances share it and it survives the fragment being recreated; it starts at
	 * 0, the top of the grid.
	 */
	private static int index = 0;
	private GridView gridArtist;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.setBackgroundDrawable(null);
		return inflater.inflate(R.layout.fragment_artistgrid, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// In immersive mode the library root drops its layout padding.
		if (BlackPlayer.isImmersive) {
			View libraryRoot = getView().findViewById(R.id.library_root);
			if (libraryRoot != null)
				libraryRoot.setPadding(0, 0, 0, 0);
			else
				Log.e("Immersive", "Library root not found!!!");
		}

		progressBar = (ProgressBar) getView().findViewById(
				R.id.progress_albumgridloading);
		gridArtist = (GridView) getView().findViewById(R.id.gridview_artist);

		gridArtist.setSmoothScrollbarEnabled(false);
		gridArtist.setFastScrollEnabled(true);
		gridArtist.setScrollbarFadingEnabled(true);

		gridArtist.setOnItemClickListener(this);
		gridArtist.setOnItemLongClickListener(this);

		if (adapter == null || adapter.isEmpty()) {
			// The cache is a SoftReference whose array can be cleared under memory pressure, so
			// both the reference and its content must be non-null to skip the query.
			if (MusicHelpers.artistArrayCache != null
					&& MusicHelpers.artistArrayCache.get() != null) {
				adapter = new ArtistGridListAdapter(getSherlockActivity(),
						MusicHelpers.artistArrayCache.get());
			} else {
				adapter = new ArtistGridListAdapter(getSherlockActivity(), null);
				// Only versions before Jelly Bean show the progress bar during the load, and
				// onPostExecute hides it again under the same condition.
				if (!BlackPlayer.isJellyBean && progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
				loader = new ArtistListLoader().execute((Void) null);
			}
			gridArtist.startAnimation(AnimationUtils.loadAnimation(
					getSherlockActivity(), R.anim.fragment_start));
		}

		gridArtist.setAdapter(adapter);
		// Restores the position saved by the most recent onPause of any instance.
		gridArtist.setSelection(index);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// Any failure here, such as a grid that was never created, is logged and the previous
		// index is kept.
		try {
			index = gridArtist.getFirstVisiblePosition();
		} catch (Throwable t) {
			Log.e("ArtistGrid", "Error when saving scroll position", t);
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (loader != null)
			loader.cancel(false);
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// There is no header here, so positions map directly to adapter items; a null item leaves
		// the long press unhandled.
		boolean result = false;
		if (adapter != null) {
			Artist artist = (Artist) adapter.getItem(position);
			if (artist != null) {
				DialogHelpers.showArtistDialog(artist, getSherlockActivity());
				result = true;
			}
		}

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter == null)
			return;
		Artist art = (Artist) adapter.getItem(position);
		if (art != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getSherlockActivity());
			if (sp.getString("player_behavior_on_select",
					"Browse artist, album, playlist").equals(
					"Play artist, album, playlist")) {
				ArtistHelpers.playArtist(getSherlockActivity(), art);
			} else {
				MusicHelpers.showArtistDetailsActivity(art,
						getSherlockActivity());
			}
		}
	}

	private class ArtistListLoader extends AsyncTask<Void, Void, Void> {

		/**
		 * Null until the query succeeds; it stays null for an empty result or an error, and that
		 * null is what setItems receives.
		 */
		private Artist[] artList;

		@Override
		protected Void doInBackground(Void... params) {
			// The column indexes read below follow this order: 0 id, 1 name, 2 album count, 3
			// track count.
			String[] proj = { MediaStore.Audio.Artists._ID,
					MediaStore.Audio.Artists.ARTIST,
					MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
					MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
			if (getSherlockActivity() == null)
				return null;
			try {
				Cursor cursor = getSherlockActivity()
						.getContentResolver()
						.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
								proj, null, null,
								"artist ASC");
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null)
						cursor.close();
					return null;
				}
				// The array is sized from the cursor count, one Artist per row, with counter
				// pointing at the next free slot.
				artList = new Artist[cursor.getCount()];
				int counter = 0;
				while (cursor.moveToNext()) {
					// The constructor receives column 3, the track count, before column 2, the
					// album count.
					artList[counter++] = new Artist(cursor.getInt(0),
							cursor.getString(1), cursor.getInt(3),
							cursor.getInt(2));
				}
				if (cursor != null)
					cursor.close();

				// Publishes the result so later instances can build their adapter without querying
				// again.
				MusicHelpers.artistArrayCache = new SoftReference<Artist[]>(
						artList);
			} catch (Exception e) {
				// Any failure is logged and sent to the crash reporter, and the cache is left as
				// it was.
				Log.e("ArtistGridFrag", "Exception in ArtistGridFrag", e);
				BugSenseHandler.sendException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A detached fragment has no views to update, so the result is dropped.
			if (getSherlockActivity() == null) {
				return;
			}
			if (!BlackPlayer.isJellyBean && progressBar != null)
				progressBar.setVisibility(View.GONE);

			if (adapter != null) {
				adapter.setItems(artList);
			}
		}
	}
}
