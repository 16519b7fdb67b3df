/*
 * Renders an array of songs as rows with title, artist, an optional duration and album art,
 * styling the song MusicController reports as current in a bold face and white text. The row at
 * position 0 always shows a shuffle icon and no duration. Artwork comes from the shared low-res
 * cache, a synchronous lookup, or an asynchronous AlbumFetcher request kept in the row's holder
 * and cancelled when the row is rebound. setItems replaces the whole array and redraws.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.AlbumFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

/** List adapter backed by a song array; position 0 shows the shuffle icon. */
public class SongsListAdapter extends BaseAdapter {
	
	private Song[] songArray;
	private Context context;
	private LayoutInflater mInflater;
	
	private Typeface typeface;
	private Typeface playingTypeface;
	private BitmapDrawable shuffleIcon;
	private BitmapDrawable defaultArtwork;
	/**
	 * Read once at construction; when true, no duration view is looked up and tvDuration stays
	 * null, so every use of it is guarded by !hideDuration.
	 */
	private boolean hideDuration;
	
	/**
	 * Text colors for artist and duration: grey on ordinary rows, white on the current song.
	 */
	private static final int normalColor = 0xFF999999;
	private static final int playingColor = 0xFFFFFFFF;
	
	private AsyncTask<Void, Void, Void> songTask;
	/**
	 * Loads artwork asynchronously into a given ImageView; the AlbumRequest it returns is stored
	 * in the row's holder so it can be cancelled.
	 */
	private AlbumFetcher albumFetcher;
	
	public SongsListAdapter(Activity context) {
		this.context = context;
		
		mInflater = LayoutInflater.from(context);
		songArray = new Song[0];
		
		shuffleIcon = SharedImageResources.getInstance().getShuffleIcon(context);
		typeface = TypefaceResources.getLight(context);
		playingTypeface = TypefaceResources.getBold(context);
		defaultArtwork = SharedImageResources.getInstance().getSongSmall(context);
		hideDuration = BlackPlayer.hideDuration(context);
		albumFetcher = new AlbumFetcher(context, defaultArtwork, null);
	}
	
	@Override
	public int getCount() {
		return songArray != null ? songArray.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end, or a null array, give null.
		return songArray != null && position < songArray.length ? songArray[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		ImageView imgAlbumArt;
		/**
		 * Pending artwork fetch for this view, cancelled before the view is bound again or turned
		 * into the shuffle row.
		 */
		AlbumFetcher.AlbumRequest request;
		//Is the view marked as currently playing song?
		boolean isPlaying;
	}
	
	public void release(){
		if(songTask != null) songTask.cancel(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_song, null);
			holder = new ViewHolder();

			// Get the textviews
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);

			if (!hideDuration) {
				holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
				holder.tvDuration.setVisibility(View.VISIBLE);
			}

			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);

			// Set typeface
			if (typeface != null) {
				holder.tvTitle.setTypeface(typeface);
				holder.tvArtist.setTypeface(typeface);
				if (!hideDuration)
					holder.tvDuration.setTypeface(typeface);
			}

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// isPlaying records how a recycled view is already styled, so typeface and colors change
		// only when the row's playing state flips; each bind compares the song ID with
		// MusicController's current song.
		Song s = songArray[position];
		if (s != null) {
			
			// Set isPlaying
			if (s.getId() == MusicController.getInstance().getCurrentSongID() && !holder.isPlaying) {
				// Newly selected playing, change typeface and color
				if (playingTypeface != null) {
					holder.tvTitle.setTypeface(playingTypeface);
					holder.tvArtist.setTypeface(playingTypeface);
					if (!hideDuration) {
						holder.tvDuration.setTypeface(playingTypeface);
						holder.tvDuration.setTextColor(playingColor);
					}
					// The title keeps the color set by the layout; only artist and duration change
					// color.
					holder.tvArtist.setTextColor(playingColor);
				}
				holder.isPlaying = true;
			} else if (s.getId() != MusicController.getInstance().getCurrentSongID() && holder.isPlaying) {
				// No longer selected playing, change typeface and color
				if (typeface != null) {
					holder.tvTitle.setTypeface(typeface);
					holder.tvArtist.setTypeface(typeface);
					if (!hideDuration) {
						holder.tvDuration.setTypeface(typeface);
						holder.tvDuration.setTextColor(normalColor);
					}
					holder.tvArtist.setTextColor(normalColor);
				}
				holder.isPlaying = false;
			}

			holder.tvTitle.setText(s.getTitle());
			holder.tvArtist.setText(s.getArtist());

			// Position 0 shows the shuffle icon and an empty duration whatever Song sits there,
			// and any pending art fetch is cancelled because the icon takes the art's place.
			if (position == 0) {
				//Shuffle all button (always of position 0)
				holder.imgAlbumArt.setImageDrawable(shuffleIcon);
				if (!hideDuration)
					holder.tvDuration.setText("");
				if (holder.request != null) holder.request.cancel(); 
				holder.request = null;
				
			} else {
				if (!hideDuration)
					holder.tvDuration.setText(msToMinSec(s.getDuration()));
				
				int albumid = s.getAlbumId();
				if(albumFetcher != null) {
					// The recycled view may have been showing another album, so its old request is
					// cancelled before a new one is started.
					if(holder.request != null) {
						holder.request.cancel();
						holder.request = null;
					}
					// Albums marked 1 in albumIgnoreCache are known to have no art and get the
					// default without any lookup.
					if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						if (MusicHelpers.sLowResArtCache != null) {
							// A cache hit is shown at once; a miss starts an asynchronous fetch
							// into the ImageView and shows the default image meanwhile.
							Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
							if (d != null) {
								holder.imgAlbumArt.setImageDrawable(d);
							} else {
								//Need to start fetching
								holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
								holder.imgAlbumArt.setImageDrawable(defaultArtwork);
							}
						} else {
							// Without the shared cache the art is looked up synchronously; getting
							// the defaultArtwork instance itself back marks the album as having
							// none, so later binds skip the lookup.
							Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, null);
							if (d == defaultArtwork)
								MusicHelpers.albumIgnoreCache.put(albumid , 1);
							holder.imgAlbumArt.setImageDrawable(d);
						}

					} else
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				} else {
					// No album art fetcher
					if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, null);
						if(d == defaultArtwork) MusicHelpers.albumIgnoreCache.put(albumid , 1);
						holder.imgAlbumArt.setImageDrawable(d);
					} else
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				} 
			}

		}
		return vi;
	}


	/**
	 * Integer division drops partial seconds and minutes are not folded into hours: 125000 ms is
	 * 125 s, giving 2:05, and 3725000 ms gives 62:05. Seconds below 10 get a leading zero.
	 */
	public String msToMinSec(int mils) {
		String s;
		if (mils == 0) {
			s = "0:00";
		} else {
			int seconds = (int) (mils / 1000) % 60;
			int mins = (int) ((mils / 1000) / 60);

			StringBuilder sb = new StringBuilder();
			sb.append(mins);
			sb.append(':');
			if (seconds < 10)
				sb.append(0);
			sb.append(seconds);

			s = sb.toString();
		}
		return s;
	}
	
	/** Returns the number of songs. */
	public int getSize(){
		return (songArray != null ? songArray.length : 0);
	}


	/** Replace current items with new ones. */
	public void setItems(Song[] resultArray) {
		// A null array becomes an empty one, so getCount, getItem and getSize always have an array
		// to read.
		this.songArray = resultArray != null ? resultArray : new Song[0];
		this.notifyDataSetChanged();
	}
}
