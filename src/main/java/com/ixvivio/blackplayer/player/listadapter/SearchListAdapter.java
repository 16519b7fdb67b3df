/*
 * Shows search results for songs, playlists, albums and artists from the MediaStore in a list.
 * search() tags each query with a new RendevouzPoint stored in latestSearch and runs two loaders
 * on the worker pool. Each loader hands its list to that point, and the second to finish merges
 * both lists and posts a ResultNotifier through the handler. The notifier drops results whose
 * point is no longer latestSearch, swaps the list in, toggles the info text and refreshes the
 * view. getView picks a row layout from each item's type code, and release() closes the album
 * artwork SQL handler.
 */
package com.ixvivio.blackplayer.player.listadapter;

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
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
	
	static class ViewHolder {
		
		ImageView ivMusicImage;
		TextView tvTitle;
		TextView tvArtist;

	}
	
	/**
	 * Shared placeholder images; artAlbum is also the value compared against to detect albums with
	 * no artwork.
	 */
	private BitmapDrawable artAlbum, artArtist, artSong, artPlaylist;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter,
	 * normally the UI thread; ResultNotifier relies on this to touch views.
	 */
	private Handler handler;
	private LayoutInflater mInflater;
	private Context context;
	private Typeface typeface;
	private List<AbstractMusic> musicList;
	private boolean enableSongs;
	private AlbumArtworkSQLHandler albumSQL;
	private TextView tvInfo;
	private ArtistMetadataFetcher fetcher;
	/**
	 * Volatile because search() writes it while ResultNotifier reads it on the handler thread;
	 * only results tagged with this exact object are ever shown.
	 */
	private volatile RendevouzPoint latestSearch;
	private static final String tag = "SearchListAdapter";

	public SearchListAdapter(Context ctx, boolean enableSongs, TextView tvInfo) {
		this.tvInfo = tvInfo;
		mInflater = LayoutInflater.from(ctx);
		this.handler = new Handler();
		context = ctx;
		this.enableSongs = enableSongs;
		typeface = TypefaceResources.getLight(ctx);
		musicList = new ArrayList<AbstractMusic>(0);
		
		artAlbum = SharedImageResources.getInstance().getAlbumSmall(context);
		artArtist = SharedImageResources.getInstance().getArtistSmall(context);
		artSong = SharedImageResources.getInstance().getSongSmall(context);
		artPlaylist = SharedImageResources.getInstance().getPlaylistSmall(context);
		albumSQL = new AlbumArtworkSQLHandler(ctx);
		fetcher = new ArtistMetadataFetcher(ctx, artArtist, true, true);

	}
	
	public void release() {
		if(albumSQL!=null)
			albumSQL.close();
	}
	
	@Override
	public int getCount() {
		return musicList.size();
	}

	/**
	 * Each call supersedes the previous one: the older point is no longer latestSearch, so its
	 * results are discarded when they arrive. Both loaders must report, with an empty list on
	 * failure, or nothing is ever posted.
	 */
	public void search(String s) {
		RendevouzPoint rp = new RendevouzPoint();
		latestSearch = rp;
		MusicHelpers.extraWorkers.execute(new SongListLoader(rp, s));
		MusicHelpers.extraWorkers.execute(new ArtistAlbumListLoader(rp, s));
	}
	
	@Override
	public Object getItem(int position) {
		if(position<musicList.size())
			return musicList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		
		// Position must be below getCount(), since the list is read without a bound check.
		final AbstractMusic selected = musicList.get(position);
		final int type = selected.getType();
		// Type 4 rows get a freshly inflated divider layout each time; other codes share the song
		// row layout below.
		if(type==4){ // Divider
			view = mInflater.inflate(R.layout.listitem_songdivider, null);
			ViewHolder holder = new ViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_singlesong_title);
			holder.tvTitle.setTypeface(typeface);
			holder.tvTitle.setText(selected.getTitle());
			// Leaving the divider untagged makes it fail the getTag() test below if it comes back
			// as convertView, so an item row is never bound onto a divider layout.
			view.setTag(null);
		} else { // Single items
			ViewHolder holder;	
			if (convertView == null || view.getTag() == null) {
				view = mInflater.inflate(R.layout.listitem_song, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) view.findViewById(R.id.tv_singlesong_title);
				holder.tvArtist = (TextView) view.findViewById(R.id.tv_singlesong_artist);
				holder.ivMusicImage = (ImageView) view.findViewById(R.id.img_songlist_art);
				
				holder.tvTitle.setTypeface(typeface);
				holder.tvArtist.setTypeface(typeface);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			} 
			
			holder.tvTitle.setText(selected.getTitle());
			// Type 0 shows no subtitle, only the song placeholder.
			if(type==0) {
				holder.tvArtist.setText("");
				holder.ivMusicImage.setImageDrawable(artSong);
			} else if(type==3) { // Album
				int albumid = ((Album) selected).getId();
				holder.tvArtist.setText(((Album) selected).getAmount()+" tracks");
				// A value of 1 marks an album already known to have no artwork, so the lookup is
				// skipped and the placeholder used directly.
				if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
					try {
						Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, artAlbum, albumSQL);
						// Identity check: when the helper returns the very placeholder passed in,
						// the album id is recorded as having no art.
						if(d==artAlbum)
							MusicHelpers.albumIgnoreCache.put(albumid, 1);
						
						holder.ivMusicImage.setImageDrawable(d);
					} catch (Exception e) { }
				} else {
					holder.ivMusicImage.setImageDrawable(artAlbum);
				} 
			} else if(type==2) { // Artist
				Artist artist = (Artist) selected;
				// With 12 tracks and 3 albums the subtitle reads "12 tracks 3 albums"; with 0
				// albums it reads "12 tracks".
				if(artist.getNumAlbums() != 0) {
					holder.tvArtist.setText(artist.getNumTracks()+  " tracks " + artist.getNumAlbums() + " albums");
				} else {
					holder.tvArtist.setText(artist.getNumTracks()+  " tracks");
				}
				// The placeholder is set before the fetcher is handed this image view and the
				// artist title.
				holder.ivMusicImage.setImageDrawable(artArtist);
				fetcher.fetchArtistMeta(artist.getTitle(), holder.ivMusicImage, false);
				
			} else if(type==8) { // Playlist
				holder.tvArtist.setText("");
				holder.ivMusicImage.setImageDrawable(artPlaylist);
			} else {
				holder.tvArtist.setText(selected.getArtist());
				holder.ivMusicImage.setImageDrawable(artSong);
			}
		}
		return view;
	}
	
	/**
	 * Runs on the handler thread and holds the merged list together with the point that produced
	 * it.
	 */
	private class ResultNotifier implements Runnable {
		
		List<AbstractMusic> result;
		RendevouzPoint source;
		
		public ResultNotifier(List<AbstractMusic> result, RendevouzPoint source) {
			this.result = result;
			this.source = source;
		}
		
		@Override
		public void run() {
			if(source!=latestSearch)
				return;
			// The info text is shown when the merged result is null or empty and hidden otherwise.
			if(tvInfo!=null) {
				if(result!=null&&!result.isEmpty())
					tvInfo.setVisibility(View.GONE);
				else
					tvInfo.setVisibility(View.VISIBLE);
			}
			// Stores the merged list object itself, so it becomes the backing list for getCount
			// and getView.
			musicList = result;
			notifyDataSetChanged();
		}
	}

	/**
	 * Finds songs whose title or artist matches and playlists whose name matches. The list holds a
	 * PLAYLISTS divider and playlists, then, only when enableSongs is set, a TRACKS divider and
	 * songs.
	 */
	private class SongListLoader implements Runnable
	{
		private RendevouzPoint rp;
		private String s;
		private SongListLoader(RendevouzPoint rp, String s)
		{
			if(s == null||rp==null)
				Log.e(tag, "NULLPOINTER IN SearchListApdater");
			
			this.rp = rp;
			this.s = s;
		}

		@Override
		public void run() {
			Cursor cursor = null;
			Song song = null;
			
			long timeBegan = System.nanoTime();
			
			Uri media_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			// The search term is passed as a selection argument
			String pattern = "%" + s + "%";
			String selection = "title LIKE (?) OR artist LIKE (?) ";

			final String[] projection = { "_id", "title", "artist", "_data","duration","album_id"};
			try {
				cursor = context.getContentResolver().query(media_uri,projection, selection, new String[] { pattern, pattern }, "title ASC");
			} catch(SQLiteException e) {
				Log.e(tag, "Error while searching",e);
				// An empty list is still reported, because the rendezvous only posts once both
				// loaders have called in.
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}

			String pselection = "name LIKE (?) ";

			final String[] pprojection = {"_id", "name"};

			Cursor playlistCursor = null;
			Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			try {
				playlistCursor = context.getContentResolver().query(playlist_uri, pprojection, pselection, new String[] { pattern }, null);
			} catch(SQLiteException e) {
				Log.e(tag, "Error while searching",e);
				if(cursor!=null)
					cursor.close();
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}

			List<AbstractMusic> tempList;
			if(playlistCursor!=null&&cursor!=null) {

				// The extra 3 slots leave room for the divider rows.
				tempList = new ArrayList<AbstractMusic>(cursor.getCount() + playlistCursor.getCount()+3);
				if(playlistCursor.getCount()>0)
					tempList.add(new SongDivider("PLAYLISTS"));
				
				// With no rows the count is 0 and the loop never reads the cursor.
				playlistCursor.moveToFirst();

				for(int i=0;i<playlistCursor.getCount();i++)
				{
					Playlist s = new Playlist();
					s.setTitle(playlistCursor.getString(1));
					// Playlists with these two names are left out of the results.
					if(!s.getTitle().equals("BlackPlayer Queue") && !s.getTitle().equals("BlackPlayer Favorites")) {
						s.setId(playlistCursor.getInt(0));
						tempList.add(s);
					}
					playlistCursor.moveToNext();
				}
				playlistCursor.close();

				if(enableSongs) {
					if(cursor.getCount()>0)
						tempList.add(new SongDivider("TRACKS"));
					
					// The cursor starts before the first row, so moveToNext visits each row
					// exactly once.
					while(cursor.moveToNext())
					{
						song = new Song();
						song.setId(cursor.getInt(0));
						song.setTitle(cursor.getString(1));
						song.setArtist(cursor.getString(2));
						song.setData(cursor.getString(3));
						song.setDuration(cursor.getInt(4));
						song.setAlbumId(cursor.getInt(5));

						tempList.add(song);
					}
				}
			} else {
				Log.e(tag, "Error while searching playlistCursor or cursor was NULL");
				BugSenseHandler.sendEvent("Error while searching playlistCursor or cursor was NULL");
				if(cursor!=null)
					cursor.close();
				if(playlistCursor!=null)
					playlistCursor.close();
				rp.onSongLoaderComplete(new ArrayList<AbstractMusic>());
				return;
			}

			if(cursor!=null)
				cursor.close();
			long timeResult = System.nanoTime() - timeBegan;
			// Converts nanoseconds to milliseconds: 25,000,000 ns is logged as 25.0.
			Log.e("BlackPlayer", "Song Search time: " + 0.000001 * timeResult);
			if(rp!=null)
				rp.onSongLoaderComplete(tempList);
		}
	}
	
	/**
	 * Finds artists whose name matches and albums whose album or artist name matches. The list
	 * holds an ALBUMS divider and albums, then an ARTISTS divider and artists.
	 */
	private class ArtistAlbumListLoader implements Runnable {
		
		private RendevouzPoint rp;
		private String s;

		public ArtistAlbumListLoader(RendevouzPoint rp, String s) {
			if(s == null||rp==null)
				Log.e(tag, "NULLPOINTER IN SearchListApdater");
			
			this.s = s;
			this.rp = rp;
		}
		
		@Override
		public void run() {
			Cursor cursor;
			Artist s;
			long timeBegan = System.nanoTime();
			// The search term is passed as a selection argument
			String pattern = "%" + this.s + "%";
			String artistSelection = "artist LIKE (?)";

			final String[] artistProjection = {"artist", "_id", "number_of_tracks", "number_of_albums"};
			
			try {
				cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,artistProjection, artistSelection, new String[] { pattern }, "artist ASC");
			} catch(SQLiteException e) {
				Log.e(tag, "Error while searching",e);
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}

			String albumSelection = "album LIKE (?) OR " +
									"artist LIKE (?) ";

			final String[] albumProjection = { "_id", "album", "numsongs"};
			Cursor albumCursor;
			try {
				albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,albumProjection, albumSelection, new String[] { pattern, pattern }, "album ASC");
			} catch(SQLiteException e) {
				Log.e(tag, "Error while searching",e);
				if(cursor!=null)
					cursor.close();
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}
			List<AbstractMusic> tempList;
			if(cursor!=null&&albumCursor!=null) {
				
				tempList = new ArrayList<AbstractMusic>(cursor.getCount() + albumCursor.getCount()+3);
				if(albumCursor.getCount()>0)
					tempList.add(new SongDivider("ALBUMS"));
				
				// Rows are sorted by album name, so equal names are adjacent. For rows "Hits" id
				// 5, "Hits" id 9 and "Live" id 2, album 9 is grouped under album 5, and only
				// albums 5 and 2 are listed.
				Album alb,last = null;
				while(albumCursor.moveToNext())
				{
					alb = new Album();
					alb.setId(albumCursor.getInt(0));

					String albumName = albumCursor.getString(1);

					alb.setTitle(albumName);
					
					alb.setAmount(albumCursor.getInt(2));
					if(last != null && albumName.equals(last.getTitle()))
					{
						last.addGroupAlbum(alb);
					} else {
						last = alb;
						tempList.add(alb);
					}
				}
				
				
				if(cursor.getCount()>0) 
					tempList.add(new SongDivider("ARTISTS"));
				while(cursor.moveToNext())
				{
					s = new Artist();
					s.setTitle(cursor.getString(0));
					s.setId(cursor.getInt(1));
					s.setNumTracks(cursor.getInt(2));
					s.setNumAlbums(cursor.getInt(3));
					
					tempList.add(s);
				}
				
				if(cursor!=null)
					cursor.close();
				
				if(albumCursor != null)
					albumCursor.close();
				
				long timeResult = System.nanoTime() - timeBegan;
				Log.d("BlackPlayer", "ArtistAlbum Search time: " + 0.000001 * timeResult);
				if(rp!=null)
					rp.onArtistAlbumComplete(tempList);
			
			} else {
				Log.e(tag, "Error while searching playlistCursor or cursor was NULL");
				BugSenseHandler.sendEvent("Error while searching playlistCursor or cursor was NULL");
				if(cursor!=null)
					cursor.close();
				if(albumCursor!=null)
					albumCursor.close();
				// Reports an empty list so the rendezvous can still complete with the song
				// loader's results.
				rp.onArtistAlbumComplete(new ArrayList<AbstractMusic>());
				return;
			}
		}
		
	}
	/**
	 * Joins the two loaders of one search. The first result is held, and the second triggers a
	 * merge and a post. Locking on the point keeps two workers that finish at once from both
	 * seeing no stored result.
	 */
	private class RendevouzPoint {
		List<AbstractMusic> delayedResult;
		
		private void onSongLoaderComplete(List<AbstractMusic> result) {
			synchronized(this) {
				if(delayedResult==null)
					delayedResult = result;
				else {
					// The artist/album list was stored first, so songs and playlists are appended
					// after it.
					delayedResult.addAll(result);
					
					if(handler!=null)
						handler.post(new ResultNotifier(delayedResult, this));
				}
			}
		}
		
		private void onArtistAlbumComplete(List<AbstractMusic> result) {
			
			synchronized(this) {
				if(delayedResult==null)
					delayedResult = result;
				else {
					// The earlier song and playlist list goes after this one, so the merged order
					// is always albums, artists, playlists, tracks whichever loader finishes
					// first.
					result.addAll(delayedResult);
					
					if(handler!=null)
						handler.post(new ResultNotifier(result, this));
				}

			}
		}
		
	}
}
