/*
 * Lists songs for picking playlist contents. Each row shows title, artist, optional duration and
 * low-resolution album art, and the row of the song that is playing is styled differently. Songs
 * already in playListSongs get a tinted row background, and addPlaylistSong and removePlaylistSong
 * update that set and refresh the list. Artwork comes from MusicHelpers caches or an AlbumFetcher
 * backed by an AlbumArtworkSQLHandler. release closes that handler and clears every field, so it
 * must be the last call on the adapter.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
import java.util.Collections;
import java.util.List;

/**
 * Custom Adapter for simple Song listviews.
 */
public class PlaylistAddingAdapter extends BaseAdapter {
	private List<Song> songList, playListSongs;
    private LayoutInflater mInflater;
    private BitmapDrawable defaultArtwork;
    private Typeface typeface, playingTypeface;
    private Activity context;
    private boolean hideDuration;
    
    private AlbumFetcher albumFetcher;
    private AlbumArtworkSQLHandler albumSQL;
    private boolean fixLayoutParams = false;

	private static final int playingColor = Color.WHITE;
    private static final int normalColor = 0xFF999999;
    
    /**
     * A null song list becomes an empty one. A null context is only logged, which leaves every
     * field null.
     */
    public PlaylistAddingAdapter(Activity context, List<Song> songArray){
    	if(songArray == null) songArray = Collections.emptyList();
    	if(context == null) {
    		Log.wtf("SimpleSongAdapter", "Context was null");
    	}
    	else {
    		albumSQL = new AlbumArtworkSQLHandler(context);
    		
    		this.context = context;
    		mInflater=LayoutInflater.from(context);
    		typeface = TypefaceResources.getLight(context);
    		playingTypeface = TypefaceResources.getBold(context);
    		defaultArtwork = SharedImageResources.getInstance().getSongSmall(context);
    		hideDuration = BlackPlayer.hideDuration(context);
        	songList = songArray;
        	albumFetcher = new AlbumFetcher(context, this.defaultArtwork, albumSQL);
    	}
    }
 
    /**
     * Whether to fix layout parameters when not using ListView or GridView.
     */
    public void setFixLayoutParams(boolean fixLayoutParams) {
    	this.fixLayoutParams = fixLayoutParams;
    }
    
    @Override
    public int getCount() {
    	return songList != null ? songList.size() : 0;
    }
     
    @Override
    public Object getItem(int position) {
    	return position < songList.size() ? songList.get(position) : null;
    }
    
    /**
     * Closing albumSQL releases the database handler. After this, getView would fail on the null
     * inflater and list.
     */
    public void release() {
    	mInflater = null;
    	songList = null;
    	this.typeface = null;
    	this.playingTypeface = null;
    	albumFetcher = null;
        defaultArtwork = null;
        context = null;
        if(albumSQL != null)  {
        	albumSQL.close();
        	albumSQL = null;
        }
    }
     
    @Override
    public long getItemId(int position) {
        return position;
    }
    public List<Song> getItemList(){
    	return this.songList;
    }
    
    public void setItems(List<Song> items){
    	this.songList = items;
    	notifyDataSetChanged();
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if(convertView == null){
        	vi = mInflater.inflate(R.layout.listitem_song, null);
        	/* When not used in a ListView or GridView, give the row a fixed height of 57dp.
        	 */
        	if(fixLayoutParams)
        		vi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(57, context)));
        	
            holder = new ViewHolder();
            holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
            holder.tvArtist = (TextView)vi.findViewById(R.id.tv_singlesong_artist);
            
            // tvDuration is looked up only when durations are shown. Every later use of it is
            // guarded by the same hideDuration flag.
            if(!hideDuration){
	            holder.tvDuration = (TextView)vi.findViewById(R.id.tv_singlesong_duration);
	            holder.tvDuration.setVisibility(TextView.VISIBLE);
            }
            
            holder.imgAlbumArt = (ImageView)vi.findViewById(R.id.img_songlist_art);
            
            holder.tvTitle.setTypeface(typeface);
            holder.tvArtist.setTypeface(typeface);
            if(!hideDuration)
            	holder.tvDuration.setTypeface(typeface);
            vi.setTag(holder);
        }
        else 
        	holder = (ViewHolder) vi.getTag();

		Song s = songList.get(position);
        if(s != null){
        	// Check if playing song, set style accordingly.
        	if(s.getId() == MusicController.getInstance().getCurrentSongID() && holder.isPlaying!=true){
        		holder.tvTitle.setTypeface(playingTypeface);
        		holder.tvArtist.setTypeface(playingTypeface);
        		if(!hideDuration){
        			holder.tvDuration.setTypeface(playingTypeface);
        			holder.tvDuration.setTextColor(playingColor);
        		}
        		holder.tvArtist.setTextColor(playingColor);
        		holder.isPlaying=true;
        	}
        	else if(s.getId() != MusicController.getInstance().getCurrentSongID() && holder.isPlaying == true){
        		holder.tvTitle.setTypeface(typeface);
        		holder.tvArtist.setTypeface(typeface);
        		if(!hideDuration){
        			holder.tvDuration.setTypeface(typeface);
        			holder.tvDuration.setTextColor(normalColor);
        		}
        		holder.tvArtist.setTextColor(normalColor);
        		holder.isPlaying=false;
        	}
        	
        	// Uses List.contains, so membership depends on how Song defines equals. Rows outside
        	// the set get a background value of 0 so that recycled rows lose the tint.
        	if(playListSongs != null && playListSongs.contains(s)){
        		vi.setBackgroundColor(0x66003377);
        	} else vi.setBackgroundColor(0);
        	
        	holder.tvTitle.setText(s.getTitle());
        	holder.tvArtist.setText(s.getArtist());
        	if(!hideDuration) holder.tvDuration.setText(msToMinSec(s.getDuration()));
        	
        	// Cancel any previous requests to set album art.
        	if(holder.request != null){
        		holder.request.cancel();
        		holder.request = null;
        	}
        	
        	int albumid = s.getAlbumId();
        	// Set album art
        	if (MusicHelpers.albumIgnoreCache.get(albumid, 0)==0) {
                if (MusicHelpers.sLowResArtCache != null) {
                    Drawable d = MusicHelpers.sLowResArtCache.get(albumid);
                    if (d != null) {
                    	 holder.imgAlbumArt.setImageDrawable(d);
                	 }
                    else {
                        // try to get the low res image
                    	holder.request =  albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
                        holder.imgAlbumArt.setImageDrawable(defaultArtwork);
                    }
                }
                else {
                    Drawable d = MusicHelpers.getLowCachedArtwork(context, albumid, defaultArtwork, albumSQL);
                    // An identity check against defaultArtwork detects that no artwork was found.
                    // That album is then marked so later binds skip the lookup.
                    if (d == defaultArtwork) {
                        /* 
                         * Set default album art and put id in ignore list so 
                         * the thread will not try to find picture.
                         */
                    	MusicHelpers.albumIgnoreCache.put(albumid, 1);
                    }
                    holder.imgAlbumArt.setImageDrawable(d);
                }
            }
            else{
                holder.imgAlbumArt.setImageDrawable(defaultArtwork);
            }
        }
        
        return vi;
    }
	
    /**
     * Scales by density relative to 160 dpi and truncates. For example, 57 dp at 480 dpi is 57 × 3
     * = 171 px, and at 240 dpi it is 85.5, which becomes 85.
     */
    public static int dpToPx(int dp, Context context) {
    	Resources r = context.getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	float px = dp * (metrics.densityDpi / 160f);
    	return (int) px;
    }
    
    /**
     * ViewHolder class to hold views for optimized scrolling in a listview.
     */
	static class ViewHolder{
        TextView tvTitle ;
        TextView tvArtist;
        TextView tvDuration;
        boolean isPlaying;
		AlbumFetcher.AlbumRequest request;
        ImageView imgAlbumArt;
    }
	
	/**
	 * Seconds are truncated and zero-padded: 125000 ms gives "2:05". Exactly 0 returns "0:00"
	 * directly.
	 */
	public String msToMinSec(int durationMs){
		if(durationMs == 0) 
			return "0:00";
		int s = (durationMs / 1000) % 60 ;
		int	m = (durationMs / 1000) / 60 ;   
		StringBuilder sb = new StringBuilder();
		sb.append(m).append(':');
		if(s<10){
			sb.append(0);
		}
		sb.append(s);
		return sb.toString();
	}
    
    public int getSize(){
    	return songList != null ? songList.size() : 0;
    }
    
    public boolean removeItem(Song s){
    	boolean retval = false;
    	if(s != null){
	    	// The finally block refreshes the view even when the song was not in the list or the
	    	// list is null, as long as s is non-null.
	    	try{
		    	if(songList != null)
		    		retval = this.songList.remove(s);
	    	}finally{
	    		this.notifyDataSetChanged();
	    	}
    	}
    	return retval;
    }
    
    public List<Song> getPlayListSongs(){
    	return this.playListSongs;
    }
    
    public void setPlayListSongs(List<Song> s){
    	// A null argument becomes an empty list, so addPlaylistSong works after any call to
    	// setPlayListSongs. This method does not refresh the view, so the row tints change on the
    	// next bind.
    	this.playListSongs = s != null ? s : new ArrayList<Song>();
    }

	public void insert(Song s, int to) {
		// Any exception from the add, such as an index outside 0 to size, is swallowed and no
		// refresh happens.
		try{
		this.songList.add(to, s);
		this.notifyDataSetChanged();}
		catch(Exception io){
		}
	}

	// Add a song
	public void addPlaylistSong(Song s){
		// Adding or removing does nothing until setPlayListSongs has been called, because
		// playListSongs starts as null.
		if(this.playListSongs != null){
			playListSongs.add(s);
			notifyDataSetChanged();
		}
	}
	
	//Remove a song
	public void removePlaylistSong(Song s){
		if(this.playListSongs != null){
			// After a successful remove, a second remove takes out one more equal entry if the
			// list has one. The view is refreshed whether or not anything was removed.
			if(playListSongs.remove(s)){
				this.playListSongs.remove(s);
			}
			notifyDataSetChanged();
		}
	}
	

}
