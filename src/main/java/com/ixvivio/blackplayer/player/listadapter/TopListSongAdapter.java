/*
 * Renders a ranked song list, each row showing its 1-based rank, title, artist, an optional
 * duration and album art, with the song MusicController reports as current in a bold face and
 * white text. The adapter holds the caller's List by reference; setItems, removeItem and insert
 * change it and redraw. Rows can be forced to a fixed height, but only at inflation. On ICS and
 * later, artwork is handed to AlbumFetcher; older devices check the shared low-res cache first,
 * and albums with no art are remembered in the shared albumIgnoreCache.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.util.AlbumFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopListSongAdapter extends BaseAdapter {

	private Activity context;
	private List<Song> songList;
	private LayoutInflater mInflater;

	private Typeface typeface;
	private Typeface bold;
	private Typeface playingTypeface;
	private BitmapDrawable defaultArtwork;
	private boolean hideDuration;

	/**
	 * Copied from BlackPlayer.isICS; getView uses it to decide whether artwork goes straight to
	 * AlbumFetcher or the low-res cache is checked first.
	 */
	private boolean isICS;

	private static final int normalColor = 0xFF999999;
	private static final int playingColor = 0xFFFFFFFF;
	/**
	 * Read only when a row is inflated, so setFixLayoutParams affects rows created after the call;
	 * recycled rows keep the params they were built with.
	 */
	private boolean fixLayoutParams = false;

	private AlbumFetcher albumFetcher;

	public TopListSongAdapter(Activity c, List<Song> items) {

		// A null list becomes an immutable empty list, so insert has no effect until setItems
		// supplies a mutable one.
		if (items == null) {
			items = Collections.emptyList();
		}

		// With a null context only a log entry is written and every field stays unset, including
		// songList, so getCount reports 0.
		if (c == null) {
			Log.wtf("SimpleSongAdapter", "Context was null");
		} else {
			context = c;
			mInflater = LayoutInflater.from(c);

			// Fonts
			typeface = TypefaceResources.getLight(c);
			bold = TypefaceResources.getBold(c);
			// bold and playingTypeface hold the same face; bold is used only for the rank number.
			playingTypeface = TypefaceResources.getBold(c);

			// Default album art
			defaultArtwork = SharedImageResources.getInstance().getSongSmall(c);

			hideDuration = BlackPlayer.hideDuration(context);
			songList = items;
			
			isICS = BlackPlayer.isICS;
			albumFetcher = new AlbumFetcher(context, defaultArtwork, null);
		}
	}
	
	public void setFixLayoutParams(boolean fix) {
		this.fixLayoutParams = fix;
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvPosition;
		TextView tvArtist;
		TextView tvDuration;
		ImageView imgAlbumArt;
		/**
		 * Pending artwork fetch for this view, cancelled before the view is bound to another song.
		 */
		AlbumFetcher.AlbumRequest request;
		// Is the view marked as currently playing song?
		boolean isPlaying;
	}

	/** Returns the number of songs. */
	public int getCount() {
		return songList != null ? songList.size() : 0;
	}

	/** Returns the item corresponding to specified position in the list. */
	public Object getItem(int position) {
		// Positions past the end give null; unlike getCount, this requires songList to be
		// non-null.
		return position < songList.size() ? songList.get(position) : null;
	}

	public void release() {
	}

	/** Returns the item id corresponding to specified position in the list. */
	public long getItemId(int position) {
		return position;
	}

	/** Returns the current list of songs. */
	public List<Song> getItemList() {
		// Returns the live list, not a copy.
		return songList;
	}

	/** Replace current items with new ones. */
	public void setItems(List<Song> items) {

		if (items == null)
			items = new ArrayList<Song>(0);

		songList = items;

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.listitem_topsong, null);
			if (fixLayoutParams) {
				// Width MATCH_PARENT and a fixed 57 dp height converted by dpToPx: at 320 dpi that
				// is 57 × 2 = 114 px.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(57, context));
				vi.setLayoutParams(params);
			}
			holder = new ViewHolder();

			// Get the textviews
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
			holder.tvPosition = (TextView) vi.findViewById(R.id.tv_singlesong_position);

			if (!hideDuration) {
				holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
				holder.tvDuration.setTypeface(typeface);
			} else {
				// With durations hidden the view is set GONE and tvDuration stays null, so every
				// later use checks hideDuration.
				vi.findViewById(R.id.tv_singlesong_duration).setVisibility(View.GONE);
			}

			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);

			// Set typeface
			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);
			holder.tvPosition.setTypeface(bold);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// isPlaying records how a recycled view is styled, so typeface and colors change only when
		// the row's playing state flips; the title keeps the layout's color and only artist and
		// duration change color.
		Song s = songList.get(position);
		if (s != null) {
			// Set isPlaying
			if (s.getId() == MusicController.getInstance().getCurrentSongID() && !holder.isPlaying) {
				// Newly selected playing, change typeface and color
				holder.tvTitle.setTypeface(playingTypeface);
				holder.tvArtist.setTypeface(playingTypeface);
				if (!hideDuration) {
					holder.tvDuration.setTypeface(playingTypeface);
					holder.tvDuration.setTextColor(playingColor);
				}
				holder.tvArtist.setTextColor(playingColor);
				holder.isPlaying = true;

			} else if (s.getId() != MusicController.getInstance().getCurrentSongID() && holder.isPlaying) {
				// No longer selected playing, change typeface and color
				holder.tvTitle.setTypeface(typeface);
				holder.tvArtist.setTypeface(typeface);
				if (!hideDuration) {
					holder.tvDuration.setTypeface(typeface);
					holder.tvDuration.setTextColor(normalColor);
				}
				holder.tvArtist.setTextColor(normalColor);
				holder.isPlaying = false;
			}

			holder.tvTitle.setText(s.getTitle());
			holder.tvArtist.setText(s.getArtist());
			// The rank is 1-based: position 0 shows 1.
			holder.tvPosition.setText(String.valueOf(position+1));
			if (!hideDuration)
				holder.tvDuration.setText(msToMinSec(s.getDuration()));

			int albumid = s.getAlbumId();
			if (albumFetcher != null) {
				// The recycled view may have been showing another album, so its old request is
				// cancelled before any new fetch.
				if(holder.request != null) {
					holder.request.cancel();
					holder.request = null;
				}
				if (isICS) {
					// On ICS or newer, let the album fetcher load the art.
					if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						// Albums marked 1 in albumIgnoreCache are known to have no art and get the
						// default without a request.
						holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
					} else {
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
				} else {
					// Before ICS, check cached artwork first. If it is not
					// cached, let the album fetcher load it.
					if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						if (MusicHelpers.sLowResArtCache != null) {
							// A cache hit is shown at once; a miss starts an asynchronous fetch
							// and shows the default image meanwhile.
							Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
							if (d != null) {
								holder.imgAlbumArt.setImageDrawable(d);
							} else {
								// Need to start fetching
								holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
								holder.imgAlbumArt.setImageDrawable(defaultArtwork);
							}
						} else {
							// Without the shared cache the lookup is synchronous; getting the
							// defaultArtwork instance itself back marks the album so later binds
							// skip it.
							Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, null);
							if (d == defaultArtwork)
								MusicHelpers.albumIgnoreCache.put(albumid , 1);
							holder.imgAlbumArt.setImageDrawable(d);
						}

					} else {
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
				}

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
		return vi;
	}

	public static int dpToPx(int dp, Context c) {
		Resources r = c.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// densityDpi over 160 gives the scale, truncated: 57 dp at 240 dpi is 85.5, returned as
		// 85.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public String msToMinSec(int mils) {
		String s;
		if (mils == 0) {
			s = "0:00";
		} else {
			// Partial seconds are dropped and minutes are not folded into hours: 59999 ms gives
			// 0:59, 60000 ms gives 1:00 and 3725000 ms gives 62:05.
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
	public int getSize() {
		return (songList != null ? songList.size() : 0);
	}

	/** Remove a song from the adapter. */
	public boolean removeItem(Song s) {
		// For a non-null s, finally notifies observers even when nothing was removed or songList
		// is null; a null s returns false without a notify.
		if (s != null) {
			try {
				if (songList != null)
					return songList.remove(s);
			} finally {
				notifyDataSetChanged();
			}
		}
		return false;
	}

	/** Insert new song into list. */
	public void insert(Song s, int to) {
		try {
			// Inserting shifts later songs down one rank. An out-of-range index or an unmodifiable
			// list throws; the exception is caught, leaving the list and the views unchanged.
			songList.add(to, s);
			notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

}
