/*
 * Binds a list of Song objects to a reorderable list whose rows show title, artist, an optional
 * duration, album art and a drag handle. getView builds or reuses rows through ViewHolder. It
 * restyles a row by comparing its song with the controller's current song ID. It takes artwork
 * from shared caches, a background fetcher or a lookup made during the call itself. removeItem,
 * insert and move edit the same list getView reads, and each of them notifies observers. release
 * closes the artwork database handler made in the constructor and clears the field, so a second
 * call does nothing.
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
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

public class DragSongAdapter extends BaseAdapter{
	/**
	 * Adopted by reference through the constructor and setItems and handed out by getItemList, so
	 * edits made here and by the holder of the list are seen by both sides.
	 */
	private List<Song> songList;
	private LayoutInflater mInflater;
	private Activity context;
	private Typeface typeface, playingTypeface;
	private BitmapDrawable defaultArtwork, dragIcon, shuffleIcon;
	private AlbumFetcher albumFetcher;
	private AlbumArtworkSQLHandler albumSQL;
	/**
	 * Read only in the constructor, so rows built later keep the setting that was in force when
	 * the adapter was created.
	 */
	private boolean hideDuration;

	/**
	 * Artist and duration text turn white for the playing song and go back to this grey otherwise;
	 * the title colour is never changed here.
	 */
	private static final int playingColor = 0xFFFFFFFF;
	private static final int normalColor = 0xFF999999;
	
	public DragSongAdapter(Activity context, List<Song> songList) {
		// Songlist can be null
		if(songList == null)
			songList = new ArrayList<Song>();
		// With a null context only the warning is logged and every field stays null, songList
		// included, which is why getCount and getItem check songList for null.
		if(context == null) {
			Log.wtf("SimpleSongAdapter", "Context was null");
		} else {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			typeface = TypefaceResources.getLight(context);
			this.playingTypeface = TypefaceResources.getBold(context);
			defaultArtwork = SharedImageResources.getInstance().getSongSmall(context);
			shuffleIcon = SharedImageResources.getInstance().getShuffleIcon(context);
			dragIcon = SharedImageResources.getInstance().getDragIcon(context);
			hideDuration = BlackPlayer.hideDuration(context);
			albumSQL = new AlbumArtworkSQLHandler(context);
			
			this.songList = songList;
			
			albumFetcher = new AlbumFetcher(context, defaultArtwork, albumSQL);
		}
	}
	
	@Override
	public int getCount() {
		return (songList != null) ? songList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end gives null; a negative position goes to List.get
		// unchecked.
		return (songList != null && !songList.isEmpty() && position < songList.size()) ? songList.get(position) : null;
	}

	public void release() {
		if(albumSQL != null) {
			albumSQL.close();
			albumSQL = null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<Song> getItemList() {
		return songList;
	}
	
	public void setItems(List<Song> items) {
		this.songList = items;
		this.notifyDataSetChanged();
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Inflation and the findViewById lookups happen only for a new row; a recycled row reuses
		// the ViewHolder stored in its tag.
		if(convertView == null){
			// no, so inflate
			vi = mInflater.inflate(R.layout.listitem_song_drag_left, null);

			holder = new ViewHolder();
			holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) vi.findViewById(R.id.tv_singlesong_artist);
			// Fixes each row at 57 dp high, which dpToPx turns into 171 px at 480 dpi.
			vi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(57, context)));
			// When durations are hidden tvDuration stays null, so every later use of it is guarded
			// by the same flag.
			if(!hideDuration)
				holder.tvDuration = (TextView) vi.findViewById(R.id.tv_singlesong_duration);
			else
				vi.findViewById(R.id.tv_singlesong_duration).setVisibility(View.GONE);
			holder.imgAlbumArt = (ImageView) vi.findViewById(R.id.img_songlist_art);
			
			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);
			holder.drag = (ImageView)vi.findViewById(R.id.drag);
			holder.drag.setImageDrawable(dragIcon);
			if(!hideDuration)
				holder.tvDuration.setTypeface(typeface);

			// Save reference to views
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		Song s = (Song)songList.get(position);
		
		if(s != null)
		{
			// Set if the currently playing song
			if(s.getId() == MusicController.getInstance().getCurrentSongID() && !holder.isPlaying) {
				holder.tvTitle.setTypeface(playingTypeface);
				holder.tvArtist.setTypeface(playingTypeface);
				if(!hideDuration) {
					holder.tvDuration.setTypeface(playingTypeface);
					holder.tvDuration.setTextColor(playingColor);
				}
				holder.tvArtist.setTextColor(playingColor);
				holder.isPlaying = true;
			} else if(s.getId() != MusicController.getInstance().getCurrentSongID() && holder.isPlaying) {
				holder.tvTitle.setTypeface(typeface);
				holder.tvArtist.setTypeface(typeface);
				if(!hideDuration) {
					holder.tvDuration.setTypeface(typeface);
					holder.tvDuration.setTextColor(normalColor);
				}
				holder.tvArtist.setTextColor(normalColor);
				holder.isPlaying = false;
			}
			
			holder.tvTitle.setText(s.getTitle());
			holder.tvArtist.setText(s.getArtist());
			// The first row is drawn with the shuffle icon and an empty duration; INVISIBLE keeps
			// the handle's space, so its text lines up with the other rows.
			if(position == 0) {
				holder.imgAlbumArt.setImageDrawable(shuffleIcon);
				if(!hideDuration)
					holder.tvDuration.setText("");
				holder.drag.setVisibility(View.INVISIBLE);
			} else {
				holder.drag.setVisibility(View.VISIBLE);
				if(!hideDuration)
					holder.tvDuration.setText(msToMinSec(s.getDuration()));
				// Check if art was already fetched
				int albumid = s.getAlbumId();
				// A value of 1 in the ignore cache marks an album already found to have no art, so
				// the row gets the default image without another lookup.
				if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
					// When the shared low-res cache exists, a miss starts an asynchronous fetch
					// and shows the default image until it arrives; without that cache, artwork is
					// loaded within this call.
					if(MusicHelpers.sLowResArtCache != null) {
						Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
						if(d != null) {
							holder.imgAlbumArt.setImageDrawable(d);
						} else {
							holder.request =albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
							holder.imgAlbumArt.setImageDrawable(defaultArtwork);
						}
					} else {
						Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, albumSQL);
						// A reference comparison against the default drawable that was passed in
						// puts the album in the ignore cache, which skips later lookups.
						if(d == defaultArtwork) 
							MusicHelpers.albumIgnoreCache.put(albumid, 1);// Let adapter know that there is no available art for this ID

						holder.imgAlbumArt.setImageDrawable(d);
					}
				} else {
					holder.imgAlbumArt.setImageDrawable(defaultArtwork);
				}
			}
		}
		return vi;
	}
	
	/**
	 * Truncates to whole seconds and never wraps into hours: 65000 ms gives "1:05" through the
	 * zero padding, and 3725000 ms gives "62:05".
	 */
	public String msToMinSec(int ms){
		String s;		
        if(ms == 0) {
        	s = "0:00";
        	return s;
        }
        int seconds = (int) (ms / 1000) % 60; 
        int minutes = (int) ((ms / 1000) / 60);
        StringBuilder builder = new StringBuilder();
        builder.append(minutes);
        builder.append(':');
        if(seconds < 10)
        	builder.append(0);
        builder.append(seconds);
        return builder.toString();
	}
	
	/**
	 * Caches one row's child views and its styling state; request holds the last art fetch started
	 * for the row.
	 */
	static class ViewHolder
	{
		ImageView drag;
		AlbumFetcher.AlbumRequest request;
		ImageView imgAlbumArt;
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		boolean isPlaying;
	}

	public int getSize() {
		return (songList != null) ? songList.size() : 0;
	}

	// Removes the Song from the list and notifies DataSet of changes
	public boolean removeItem(Song s){
		// The finally block notifies observers whether or not the song was found, even when
		// songList is null; a null song returns false without notifying.
		if(s != null) {
			try {
				if(songList != null)
					return songList.remove(s);
			} finally{
				this.notifyDataSetChanged();
			}
		}
		return false;
	}

	// Inserts the song into list and notifies DataSet of changes
	public void insert(Song newItem, int to) {
		try {
			// An index out of range or a null list is caught and logged, which leaves the list
			// unchanged and observers not notified.
			songList.add(to, newItem);
			this.notifyDataSetChanged();
		} catch(Exception e) {
			Log.e("DragSongAdapter", "Could not insert song at " + to, e);
		}
    }
	
	// Moves the Song to a new index in the list and notifies datasetChanged
	public boolean move(Song s, int to) {
		try {
			// remove matches by equals and drops only the first match, so `to` is an index into
			// the shortened list: moving A to 2 in [A, B, C] gives [B, C, A].
			if(songList == null || !songList.remove(s))
				return false;

			songList.add(to, s);
			this.notifyDataSetChanged();
			return true;
		} catch(Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates: 57 dp at 240 dpi is 85.5,
	 * returned as 85.
	 */
	public static int dpToPx(int dp, Context context) {
	    Resources r = context.getResources();
	    DisplayMetrics metrics = r.getDisplayMetrics();
	    float fpx = dp * (metrics.densityDpi / 160f);
	    return (int) fpx;
	}

}
