/*
 * Shows a list of songs with title, artist, optional duration and small album art, and highlights
 * the row whose id matches the MusicController's current song. The first row shows the shuffle
 * icon and no duration. Art for the other rows comes either from an AlbumFetcher request kept in
 * the row's holder, cancelled whenever the row is rebound, or from the MusicHelpers caches. Albums
 * that came back with only the placeholder are marked in albumIgnoreCache. The list can be
 * replaced or edited through setItems, removeItem, insert and addSong, each of which refreshes the
 * view.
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
import java.util.List;

public class SimpleSongAdapter extends BaseAdapter {

	/**
	 * Only affects rows inflated after it is set, which get an explicit 57dp height.
	 */
	private boolean fixLayoutParams = false;

	public void setFixLayoutParams(boolean fixLayoutParams) {
		this.fixLayoutParams = fixLayoutParams;
	}
	
	static class ViewHolder {

		ImageView imgAlbumArt;
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;
		/**
		 * Records which style the row currently has, so fonts and colours are changed only when
		 * the playing state flips.
		 */
		boolean isPlaying;
		/**
		 * Pending art request for this row, cancelled before the row shows another song.
		 */
		AlbumFetcher.AlbumRequest request;

	}
	private boolean hideDuration;
	private LayoutInflater mInflater;
	private Typeface typeface, playingTypeface;
	private List<Song> songList;
	private Activity context;
	private BitmapDrawable defaultArtwork, shuffleImage;
	private boolean isICS;
	private AlbumFetcher albumFetcher;
	
	private static final int normalColor = 0xFF999999,
							playingColor = 0xFFFFFFFF;
	
	public SimpleSongAdapter(Activity ctx, List<Song> songList) {
		super();
		if (songList == null)
			songList = new ArrayList<Song>();
		
		if(ctx == null) {
			Log.wtf("SimpleSongAdapter", "Context was null");
			return;
		}
		
		context = ctx;
		mInflater = LayoutInflater.from(ctx);
		this.typeface = TypefaceResources.getLight(ctx);
		this.playingTypeface = TypefaceResources.getBold(ctx);
		defaultArtwork = SharedImageResources.getInstance().getSongSmall(ctx);
		shuffleImage = SharedImageResources.getInstance().getShuffleIcon(ctx);
		hideDuration = BlackPlayer.hideDuration(ctx);
		
		this.songList = songList;
		
		albumFetcher = new AlbumFetcher(ctx, defaultArtwork, null);
	}

	@Override
	public int getCount() {
		// Also covers the early return in the constructor for a null context, which leaves
		// songList unset.
		return songList != null ? songList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if(position<songList.size())
			return songList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Song> getItemList() {
		return songList;
	}
	
	public void setItems(List<Song> items) {
		if(items == null)
			items = new ArrayList<Song>(0);
		songList = items;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		ViewHolder holder;
		// A recycled view is assumed to carry a holder, as every row here uses the same layout.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.listitem_song, null);
			if(fixLayoutParams)
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(57, context)));
			
			holder = new ViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_singlesong_title);
			holder.tvArtist = (TextView) view.findViewById(R.id.tv_singlesong_artist);
			// tvDuration stays null when durations are hidden, so each use of it below is guarded
			// by the same flag.
			if(!hideDuration) {
				holder.tvDuration = (TextView) view.findViewById(R.id.tv_singlesong_duration);
				holder.tvDuration.setVisibility(View.VISIBLE);
			}
			holder.imgAlbumArt = (ImageView) view.findViewById(R.id.img_songlist_art);
				
			holder.tvTitle.setTypeface(typeface);
			holder.tvArtist.setTypeface(typeface);
			
			if(!hideDuration)
				holder.tvDuration.setTypeface(typeface);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} 

		// Set values
		final Song s = songList.get(position);
		if (s != null) {
			// The current song gets the bold face and white text only if the holder is not already
			// styled that way; a recycled playing-styled row showing another song is reset below.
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
			// The first row is the shuffle entry; any art request left from recycling is cancelled
			// so it cannot replace the shuffle icon.
			if(position==0) {
				if(holder.request!=null) {
					holder.request.cancel();
					holder.request = null;
				}
				holder.imgAlbumArt.setImageDrawable(shuffleImage);
				if(!hideDuration)
					holder.tvDuration.setText("");
			} else {
				if(!hideDuration)
					holder.tvDuration.setText(msToMinSec(s.getDuration()));
				int albumid = s.getAlbumId();

				if(albumFetcher!=null) {
					if(holder.request!=null) {
						holder.request.cancel();
						holder.request = null;
					}
					if(isICS) {
						if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
							holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
						} else {
							holder.imgAlbumArt.setImageDrawable(defaultArtwork);
						}
					} else {
						if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
							// A hit in the low-res cache is shown at once; on a miss a fetch is
							// started and the placeholder is set.
							if(MusicHelpers.sLowResArtCache != null) {
								Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
								if(d != null) {
									holder.imgAlbumArt.setImageDrawable(d);
								}  else {
									holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
									holder.imgAlbumArt.setImageDrawable(defaultArtwork);
								}
							} else {
								// Without that cache the artwork is looked up directly, and an
								// album that returns the placeholder is marked so later rows skip
								// the lookup.
								Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, null);
								if(d==defaultArtwork)
									MusicHelpers.albumIgnoreCache.put(albumid, 1);
								holder.imgAlbumArt.setImageDrawable(d);
							}
						} else {
							holder.imgAlbumArt.setImageDrawable(defaultArtwork);
						}
					}
				}
				 else {
					if (MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0) {
						Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, null);
						if(d==defaultArtwork)
							MusicHelpers.albumIgnoreCache.put(albumid, 1);
						
						holder.imgAlbumArt.setImageDrawable(d);
					} else {
						holder.imgAlbumArt.setImageDrawable(defaultArtwork);
					}
				}
			}
		}
		

		return view;
	}
	
	/**
	 * Scales by densityDpi/160 and truncates: 57 dp at 480 dpi gives 57 × 3 = 171 px.
	 */
	public static int dpToPx(int dp, Context context) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	/**
	 * Whole seconds only: 185000 ms gives 185 s, shown as "3:05". Minutes are not wrapped into
	 * hours, so 3725000 ms gives "62:05".
	 */
	public String msToMinSec(int ms)
	{
		if(ms==0)
			return "0:00";
		int sec = (((ms/1000) % 60));
		int min = (((ms/1000) / 60));
		
		StringBuilder title = new StringBuilder();
		title.append(min);
		title.append(':');
		if(sec<10)
			title.append(0);
		title.append(sec);
		return title.toString();
	}

	public void release() {
	}	
	
	public int getSize() {
		return songList!=null?songList.size():0;
	}
	
	/**
	 * Removes by equality and refreshes the view in the finally block, even when the song was not
	 * in the list.
	 */
	public boolean removeItem(final Song s) {
		if(s != null) {
			try{
				if(songList!=null)
					return songList.remove(s);
			} finally {
				notifyDataSetChanged();
			}
		}
		
		return false;
	}
	/**
	 * An index out of range makes add throw; the exception is swallowed, leaving the list
	 * unchanged and no refresh.
	 */
	public void insert(final Song s,final int to) {
		try{
			songList.add(to, s);
			notifyDataSetChanged();
		} catch(Exception e) {}
	}

	public void addSong(final Song s) {
		if(songList==null)
			songList = new ArrayList<Song>();
		songList.add(s);
		notifyDataSetChanged();
	}
	
}
