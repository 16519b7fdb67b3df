/*
 * Backs a search results list. search() scores short cached song titles against the query with an
 * edit-distance table and keeps those whose cost falls below a running average. getView turns each
 * row's numeric type into a divider, album, artist, playlist or song row, and reuses view holders
 * for every row except dividers. Two Runnable loaders query the MediaStore by LIKE match, one for
 * playlists and tracks and one for albums and artists. A shared RendevouzPoint joins their lists,
 * album and artist part first, and posts the result to the handler made in the constructor.
 * search() and ResultNotifier replace musicList, which getCount, getItem and getView read.
 */
package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.AbstractMusic;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.SongDivider;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Search adapter that filters the cached songs by their sequence alignment
 * cost against the query.
 */
public class SequenceAlignmentSearchListAdapter extends BaseAdapter {
	/**
	 * Rows currently shown. It starts empty and is replaced wholesale by search() or
	 * ResultNotifier, never edited in place.
	 */
	private List<AbstractMusic> musicList;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Created on the constructing thread, so ResultNotifier posts run on that thread's looper.
	 */
	private Handler handler;
	/**
	 * Only SongListLoader reads this. When it is false, tracks are still queried but none are
	 * added to the result.
	 */
	private boolean enableSongs;
	private Typeface typeface;

	private BitmapDrawable artAlbum;
	private BitmapDrawable artArtist;
	private BitmapDrawable artPlaylist;
	private BitmapDrawable artSong;

	/**
	 * Search corpus for search(). It stays null when the song cache is empty, and executeSearch
	 * then returns an empty list.
	 */
	private List<AbstractMusic> allMusic;

	private ArtistMetadataFetcher fetcher;

	/**
	 * 
	 * @param context
	 * @param enableSongs
	 *            - whether to show songs in the search results or not.
	 */
	public SequenceAlignmentSearchListAdapter(Context context, boolean enableSongs) {
		this.mInflater = LayoutInflater.from(context);
		this.handler = new Handler();
		this.context = context;
		this.enableSongs = enableSongs;
		typeface = TypefaceResources.getLight(context);
		musicList = new ArrayList<AbstractMusic>(0);

		artAlbum = SharedImageResources.getInstance().getAlbumSmall(context);
		artArtist = SharedImageResources.getInstance().getArtistSmall(context);
		artSong = SharedImageResources.getInstance().getSongSmall(context);
		artPlaylist = SharedImageResources.getInstance().getPlaylistSmall(context);

		// Only cached songs whose title has seven characters or fewer are copied into the corpus.
		// The capacity is sized for the whole cache.
		if (MusicHelpers.songArrayCache != null && MusicHelpers.songArrayCache.get() != null) {
			Song[] sSongs = MusicHelpers.songArrayCache.get();
			allMusic = new ArrayList<AbstractMusic>(sSongs.length + 1);
			for (int i = 0; i < sSongs.length; i++) {
				if (sSongs[i].getTitle().length() <= 7) {
					allMusic.add(sSongs[i]);
				}
			}
		}
		fetcher = new ArtistMetadataFetcher(context, artArtist, true, true);
	}

	/**
	 * Drops references to the context, inflater, list and drawables. getCount and getView
	 * dereference musicList and mInflater, so the adapter cannot serve rows after this call.
	 */
	public void release() {
		mInflater = null;
		musicList = null;
		context = null;
		artAlbum = null;
		artArtist = null;
		artSong = null;
	}

	@Override
	public int getCount() {
		return musicList.size();
	}

	/**
	 * Runs the alignment synchronously on the calling thread. A null or empty query returns early
	 * and leaves the previous results in place. Any exception is logged and also leaves musicList
	 * unchanged.
	 */
	public void search(String title) {
		if (title == null || title.length() == 0)
			return;
		long startTime = System.currentTimeMillis();
		try {
			SequenceAlignment seqAlign = new SequenceAlignment(title);
			musicList = seqAlign.executeSearch(allMusic);
			notifyDataSetChanged();
		} catch (Exception ex) {
			Log.e(tag, "Exception in Search", ex);
		}

		long stopTime = System.currentTimeMillis();
		Log.e(tag, "Search finished in " + (stopTime - startTime) + " ms.");
	}
	


	/**
	 * Computes a global alignment cost between the query and each title. This is an edit distance
	 * where a substitution costs 2 and an insertion or deletion costs 1. Its working fields are
	 * overwritten for every title, so one instance must not be shared across threads.
	 */
	public class SequenceAlignment {
		private int[][] table;
		private int queryLength;
		private String query;
		private int titleLength;
		private String title;
		
		private static final int MISMATCH_COST = 2;
		private static final int GAP_COST = 1;

		public SequenceAlignment(String query) {
			this.query = query;
			if (query != null) {
				queryLength = query.length();
			} else {
				queryLength = 0;
			}

		}

		/**
		 * Returns a new list in corpus order, holding the titles that pass the filter. Titles that
		 * are null or empty are skipped and never change the running value.
		 */
		public List<AbstractMusic> executeSearch(List<AbstractMusic> allMusic) {
			List<AbstractMusic> newList = new ArrayList<AbstractMusic>();
			if (allMusic == null || allMusic.isEmpty())
				return newList;
			int minAlignment = 0;

			// For each title in allMusic determine the alignment cost
			// and keep it if it is below the running average.
			for (AbstractMusic mus : allMusic) {
				title = mus.getTitle();
				if (title == null || title.length() == 0) {
					continue;
				}
				// Rows index title characters and columns index query characters. Cell [i][j]
				// holds the cheapest alignment of the first i title characters with the first j
				// query characters.
				titleLength = title.length();

				// Build the matrix of (titleLength + 1) * (queryLength + 1).
				table = new int[titleLength + 1][queryLength + 1];

				// Initialize the borderlines
				for (int i = 1; i <= titleLength; i++)
					table[i][0] = i * GAP_COST;
				// Cell [0][0] stays at its default of 0. Each border cell costs one gap per
				// character, because the prefix is aligned against nothing.
				for (int j = 1; j <= queryLength; j++)
					table[0][j] = j * GAP_COST;

				// Fill up the matrix
				for (int j = 1; j <= queryLength; j++) {
					// The fill goes column by column, each from top to bottom, so the upper, left
					// and upper-left neighbours are already written when optimalCost reads them.
					for (int i = 1; i <= titleLength; i++) {
						table[i][j] = optimalCost(i, j);
					}
				}
				
				// Get the actual score
				int alignment = table[titleLength][queryLength];
				// For example, title "abc" against query "abd" gives 2. a and b match at no cost,
				// and c against d costs either one mismatch (2) or two gaps (1 + 1).
				Log.w(tag, "Alignment cost: " + alignment);
				
				// very simple filter
				if (minAlignment == 0) {
					//first
					minAlignment = alignment;
					// The first title is always kept. A cost of 0 also leaves minAlignment at 0,
					// so the title after an exact match is likewise kept unconditionally and
					// restarts the average.
					newList.add(mus);
				} else {
					// The new cost is folded in before the comparison, using integer halving. For
					// example, costs 4, 2, 5 give 4 (kept), then (4+2)/2=3 with 2<3 (kept), then
					// (3+5)/2=4 with 5<4 (dropped). The outcome depends on corpus order.
					minAlignment = (minAlignment + alignment) / 2;
					if (alignment < minAlignment) {
						newList.add(mus);
					}
				}
			}
			return newList;
		}

		/**
		 * Equal characters cost nothing, different ones cost MISMATCH_COST. One mismatch diagonal
		 * step (2) equals two gap steps (1 + 1).
		 */
		private int getMismatchCost(char x, char y) {
			return x == y ? 0 : MISMATCH_COST;
		}

		/**
		 * Reads the three neighbour cells of an inner cell (i and j of 1 or more) from the table.
		 * The fill loop has already written them, since it goes column by column and each column
		 * top to bottom.
		 */
		private int optimalCost(int i, int j) {
			// Compute optimal cost from the cells already filled
			int a = table[i - 1][j - 1] + getMismatchCost(title.charAt(i - 1), query.charAt(j - 1));
			// Path b consumes a title character against a gap.
			int b = table[i - 1][j] + GAP_COST;
			// Path c consumes a query character against a gap.
			int c = table[i][j - 1] + GAP_COST;
			return Math.min(a, Math.min(b, c));

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// A position at or past the end yields null instead of throwing.
		if (position < musicList.size()) {
			return musicList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable across result changes.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		AbstractMusic m = musicList.get(position);
		int type = m.getType();

		ViewHolder holder = null;

		// Special View if it is SongDivider
		if (type == 4) {
			// Dividers always get a freshly inflated row. Their tag is null, so the check below
			// never reuses a divider row as a holder row.
			view = mInflater.inflate(R.layout.listitem_songdivider, null);
			holder = new ViewHolder();
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_singlesong_title);
			tvTitle.setTypeface(typeface);
			tvTitle.setText(m.getTitle());
			view.setTag(null);
			return view;
		}

		// A recycled view is reused only if it carries a ViewHolder tag, which only non-divider
		// rows set.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = mInflater.inflate(R.layout.listitem_song, null);
			// Creates a ViewHolder and store references to the child
			// views for each row
			holder = new ViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) view.findViewById(R.id.tv_singlesong_artist);
			holder.tvDuration = (TextView) view.findViewById(R.id.tv_singlesong_duration);
			holder.ivMusicImage = (ImageView) view.findViewById(R.id.img_songlist_art);

			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);
			view.setTag(holder);
		}

		holder.tvTitle.setText(m.getTitle());
		// Duration is cleared for every row type. Nothing in this adapter fills it.
		holder.tvDuration.setText("");

		if (type == 0) {
			holder.tvArtist.setText("");
			holder.ivMusicImage.setImageDrawable(artSong);
			Log.wtf("SyncSpeakr", "Invalid type in SearchListAdapter");

		} else if (type == 3) {
			// Album
			int albumID = ((Album) m).getId();
			holder.tvArtist.setText(((Album) m).getAmount() + " tracks");
			// albumIgnoreCache marks albums whose artwork lookup returned the placeholder. Later
			// binds of those albums skip the lookup and use artAlbum directly.
			if (MusicHelpers.albumIgnoreCache.get(albumID, 0) == 0) {
				try {
					Drawable artwork = MusicHelpers.getLowCachedArtwork(context, albumID, artAlbum, null);

					// Compared by identity: a returned artAlbum means no artwork was found, so the
					// album is recorded in the ignore cache.
					if (artwork == artAlbum) {
						MusicHelpers.albumIgnoreCache.put(albumID, 1);
					}
					holder.ivMusicImage.setImageDrawable(artwork);
				} catch (Exception e) {
					// Any failure in the lookup falls back to the placeholder without marking the
					// album.
					holder.ivMusicImage.setImageDrawable(artAlbum);
				}
			} else {
				holder.ivMusicImage.setImageDrawable(artAlbum);
			}
		}
		else if (type == 2) {
			// Artist
			Artist artist = (Artist) m;
			if (artist.getNumAlbums() != 0) {
				holder.tvArtist.setText(artist.getNumTracks() + " tracks " + artist.getNumAlbums() + " albums");
			} else {
				holder.tvArtist.setText(artist.getNumTracks() + " tracks");
			}
			// The placeholder is set first, so a recycled row never briefly shows the previous
			// row's image. The fetcher may then replace it.
			holder.ivMusicImage.setImageDrawable(artArtist);
			fetcher.fetchArtistMeta(artist.getTitle(), holder.ivMusicImage, false);
		}
		else if (type == 8) {
			// Playlist
			holder.tvArtist.setText("");
			holder.ivMusicImage.setImageDrawable(artPlaylist);
		}
		else {
			// Any other type is treated as a song and shows its artist text.
			holder.tvArtist.setText(m.getArtist());
			holder.ivMusicImage.setImageDrawable(artSong);
		}

		return view;
	}

	/**
	 * Static Holder for the row views
	 */
	static class ViewHolder {
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		ImageView ivMusicImage;
	}

	/**
	 * Joins the two loaders' results. Whichever finishes first stores its list. The second merges
	 * and posts one ResultNotifier, so only the merged list reaches the UI. The lock on this
	 * instance keeps both callbacks from seeing a null delayedResult at the same time.
	 */
	private class RendevouzPoint {
		List<AbstractMusic> delayedResult;

		private void onSongLoaderComplete(List<AbstractMusic> list) {
			synchronized (this) {
				if (delayedResult == null) {
					delayedResult = list;
				} else {
					// In this branch the album/artist list was stored first, so the song list is
					// appended after it.
					delayedResult.addAll(list);
					if (handler != null) {
						handler.post(new ResultNotifier(delayedResult));
					}
				}
			}
		}

		private void onArtistAlbumComplete(List<AbstractMusic> list) {
			synchronized (this) {
				if (delayedResult == null) {
					delayedResult = list;
				} else {
					// Here the song list was stored first, so it is appended to the album/artist
					// list. The merged order matches the other branch whichever loader ends first.
					list.addAll(delayedResult);
					if (handler != null) {
						handler.post(new ResultNotifier(list));
					}
				}
			}
		}
	}

	private class ResultNotifier implements Runnable {

		List<AbstractMusic> result;

		public ResultNotifier(List<AbstractMusic> list) {
			this.result = list;
		}

		@Override
		public void run() {
			// Runs on the handler's thread, so musicList is swapped and the change is announced on
			// that same thread.
			musicList = result;
			SequenceAlignmentSearchListAdapter.this.notifyDataSetChanged();
		}
	}

	private class SongListLoader implements Runnable {
		private RendevouzPoint rp;
		private String query;

		private SongListLoader(RendevouzPoint rendevouzPoint, String string) {
			// A null argument is only logged. Construction still proceeds.
			if (rendevouzPoint == null || string == null) {
				Log.e(tag, "NULLPOINTER IN SearchListApdater");
			}
			this.rp = rendevouzPoint;
			this.query = string;
		}

		@Override
		public void run() {
			long time = System.nanoTime();
			// The query is wrapped for a substring match. Any % or _ in the query also act as LIKE
			// wildcards.
			String pattern = "%" + query + "%";
			String where = MediaStore.Audio.Media.TITLE + " LIKE (?) OR " + MediaStore.Audio.Media.ARTIST
					+ " LIKE (?) ";
			String[] whereArgs = { pattern, pattern };

			String[] selectProjection = { MediaStore.Audio.Media._ID, // 0
					MediaStore.Audio.Media.TITLE, // 1
					MediaStore.Audio.Media.ARTIST, // 2
					MediaStore.Audio.Media.DATA, // 3
					MediaStore.Audio.Media.DURATION, // 4
					MediaStore.Audio.Media.ALBUM_ID };// 5

			Cursor cursor;
			try {
				cursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						selectProjection, where, whereArgs, MediaStore.Audio.Media.TITLE + " ASC");
			} catch (SQLiteException sq) {
				Log.e(tag, "Error while searching", sq);
				// Every failure path still reports an empty list, so the rendezvous can complete
				// and post the other loader's results.
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}
			String where2 = MediaStore.Audio.Playlists.NAME + " LIKE (?) ";
			String[] whereArgs2 = { pattern };
			String[] selectProjection2 = { MediaStore.Audio.Playlists._ID, // 0
					MediaStore.Audio.Playlists.NAME, // 1
			};

			Cursor playlistCursor = null;
			Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			try {
				playlistCursor = context.getContentResolver().query(
						playlistUri,
						selectProjection2, where2, whereArgs2, null);
			} catch (SQLiteException sq) {
				Log.e(tag, "Error while searching", sq);
				if (cursor != null) {
					cursor.close();
				}
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}

			if (playlistCursor == null || cursor == null) {
				Log.e(tag, "Error while searching playlistCursor or cursor was NULL");
				if (playlistCursor != null) {
					playlistCursor.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				BugSenseHandler.sendEvent("Error while searching playlistCursor or cursor was NULL");
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}

			// The extra capacity leaves room for the divider rows.
			List<AbstractMusic> tempList = new ArrayList<AbstractMusic>(cursor.getCount() + playlistCursor.getCount() + 3);

			// Playlists
			if (playlistCursor.getCount() > 0) {
				// This divider depends on the raw cursor count, so it appears even if every
				// playlist found is one of the two skipped internal names.
				tempList.add(new SongDivider("PLAYLISTS"));
			}
			// The playlist loop advances by count from the first row. The track loop below relies
			// on a new cursor starting before the first row, so moveToNext visits every row.
			playlistCursor.moveToFirst();
			for (int i = 0; i < playlistCursor.getCount(); i++) {
				Playlist p = new Playlist();
				p.setTitle(playlistCursor.getString(1));
				// The app's own queue and favorites playlists are left out of results.
				if (!p.getTitle().equals("BlackPlayer Queue") && !p.getTitle().equals("BlackPlayer Favorites")) {
					p.setId(playlistCursor.getInt(0));
					tempList.add(p);
				}
				playlistCursor.moveToNext();
			}
			playlistCursor.close();
			// Songs
			if (enableSongs) {
				if (cursor.getCount() > 0) {
					tempList.add(new SongDivider("TRACKS"));
				}
				while (cursor.moveToNext()) {
					Song newSong = new Song();
					newSong.setId(cursor.getInt(0));
					newSong.setTitle(cursor.getString(1));
					newSong.setArtist(cursor.getString(2));
					newSong.setData(cursor.getString(3));
					newSong.setDuration(cursor.getInt(4));
					newSong.setAlbumId(cursor.getInt(5));
					tempList.add(newSong);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			time = System.nanoTime() - time;
			// Logs the elapsed nanoseconds converted to milliseconds.
			Log.e("BlackPlayer", "Song Search time: " + ((double) time / (double) 1000000));
			// done fetching list
			if (rp != null) {
				rp.onSongLoaderComplete(tempList);
			}
		}
	}

	private class ArtistAlbumListLoader implements Runnable {
		private RendevouzPoint rp;
		private String query;

		public ArtistAlbumListLoader(RendevouzPoint rendevouzPoint, String query2) {
			if (query2 == null || rendevouzPoint == null) {
				Log.e(tag, "NULLPOINTER IN SearchListApdater");
			}
			this.query = query2;
			this.rp = rendevouzPoint;
		}

		@Override
		public void run() {
			long time = System.nanoTime();
			String pattern = "%" + query + "%";
			String where = MediaStore.Audio.Artists.ARTIST + " LIKE (?)";
			String[] whereArgs = { pattern };

			Cursor artistCursor = null;
			Cursor albumCursor = null;

			// Column order here fixes the cursor indexes read below: 0 name, 1 id, 2 tracks, 3
			// albums.
			String[] select = { MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
					MediaStore.Audio.Artists.NUMBER_OF_ALBUMS };
			try {
				artistCursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, select, where, whereArgs,
						MediaStore.Audio.Artists.ARTIST + " ASC");
			} catch (SQLiteException sq) {
				Log.e(tag, "Error while searching", sq);
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}

			String where2 = MediaStore.Audio.Albums.ALBUM + " LIKE (?) OR " + MediaStore.Audio.AlbumColumns.ARTIST
					+ " LIKE (?) ";
			String[] whereArgs2 = { pattern, pattern };

			String[] selectProjection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM,
					MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS };
			try {
				albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, selectProjection, where2, whereArgs2,
						MediaStore.Audio.Albums.ALBUM + " ASC");
			} catch (SQLiteException sq) {
				Log.e(tag, "Error while searching", sq);
				if (artistCursor != null) {
					artistCursor.close();
				}
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}

			if (artistCursor == null || albumCursor == null) {
				Log.e(tag, "Error while searching playlistCursor or cursor was NULL");
				if (artistCursor != null) {
					artistCursor.close();
				}
				if (albumCursor != null) {
					albumCursor.close();
				}
				BugSenseHandler.sendEvent("Error while searching playlistCursor or cursor was NULL");
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}

			// Albums come before artists in this list, and the rendezvous places this whole list
			// ahead of playlists and tracks.
			List<AbstractMusic> tempList = new ArrayList<AbstractMusic>(artistCursor.getCount() + albumCursor.getCount() + 3);

			// Albums
			if (albumCursor.getCount() > 0) {
				tempList.add(new SongDivider("ALBUMS"));
			}
			Album lastAlbum = null;
			while (albumCursor.moveToNext()) {
				Album a = new Album();
				a.setId(albumCursor.getInt(0));
				String title = albumCursor.getString(1);
				a.setTitle(title);
				a.setAmount(albumCursor.getInt(2));
				// Albums are sorted by name, so rows sharing a title are adjacent. Each such row
				// is folded into the first one through addGroupAlbum, and only that first one
				// becomes a list row. For example, two albums both titled "Hits" yield one row
				// holding the second as a group member.
				if (lastAlbum != null && title.equals(lastAlbum.getTitle())) {
					lastAlbum.addGroupAlbum(a);
				} else {
					lastAlbum = a;
					tempList.add(a);
				}
			}
			// Artists
			if (artistCursor.getCount() > 0) {
				tempList.add(new SongDivider("ARTISTS"));
			}
			while (artistCursor.moveToNext()) {
				Artist newArtist = new Artist();
				newArtist.setTitle(artistCursor.getString(0));
				newArtist.setId(artistCursor.getInt(1));
				newArtist.setNumTracks(artistCursor.getInt(2));
				newArtist.setNumAlbums(artistCursor.getInt(3));
				tempList.add(newArtist);
			}

			if (artistCursor != null) {
				artistCursor.close();
			}
			if (albumCursor != null) {
				albumCursor.close();
			}

			time = System.nanoTime() - time;
			Log.d("BlackPlayer", "ArtistAlbum Search time: " + ((double) time / (double) 1000000));
			// done fetching list
			if (rp != null) {
				// Results are reported only when a rendezvous was supplied. The error paths above
				// call rp without this check.
				rp.onArtistAlbumComplete(tempList);
			}
		}
	}

	private final static String tag = "MultiThreadedSearchListAdapter";
}
