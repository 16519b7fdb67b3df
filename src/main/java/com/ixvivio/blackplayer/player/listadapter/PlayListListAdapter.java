/*
 * Shows playlists as rows with the playlist title, a "N tracks" count line and one fixed default
 * image. The adapter keeps the caller's list itself, not a copy, and hands out that same list from
 * getItemList. setItems replaces the list and remove deletes from it, and both refresh the view.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Playlist;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter for Playlist Listviews
 */
public class PlayListListAdapter extends BaseAdapter{
	private List<Playlist> playList;
    private LayoutInflater mInflater;
    private BitmapDrawable defaultArtwork;
    private Typeface typeface;
    
    public PlayListListAdapter(Context context){
        mInflater=LayoutInflater.from(context);
        // It starts with an empty list, so the first layout pass shows no rows before setItems is
        // called.
        this.playList = new ArrayList<Playlist>(0);
        this.typeface = TypefaceResources.getLight(context);
        this.defaultArtwork = SharedImageResources.getInstance().getPlaylistSmall(context);
    } 
    
    @Override
    public int getCount() {
		return playList != null ? playList.size() : 0;
    }
     
    @Override
    public Object getItem(int position) {
		return playList != null && position < playList.size() ? playList.get(position) : null;
    }
     
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public List<Playlist> getItemList(){
    	return this.playList;
    }
    
    public void release() {
    	
    }

    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if(convertView == null){
        	vi = mInflater.inflate(R.layout.listitem_songqueue, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) vi.findViewById(R.id.tv_singlesong_title);
            holder.tvArtist = (TextView)vi.findViewById(R.id.tv_singlesong_artist);
            holder.imgAlbumArt = (ImageView)vi.findViewById(R.id.img_songlist_art);
            
             // The artwork is set only when a row is inflated. No per-playlist image is loaded, so
             // recycled rows keep the same default image.
             holder.imgAlbumArt.setImageDrawable(defaultArtwork);
            
            holder.tvTitle.setTypeface(typeface);
            holder.tvArtist.setTypeface(typeface);
            vi.setTag(holder);
        }
        else holder=(ViewHolder)vi.getTag();

		Playlist s = playList.get(position);
		holder.tvTitle.setText(s.getTitle());
		// The count comes from the Playlist itself. For example, a count of 12 shows as "12
		// tracks".
		holder.tvArtist.setText(s.getCount() + " tracks");
        return vi;
    }
    
    static class ViewHolder{
        ImageView imgAlbumArt;
        TextView tvTitle, tvArtist;
    }

	public void setItems(List<Playlist> pLists) {
		// The caller's list is kept without copying. Later changes the caller makes to it appear
		// on the next refresh, and null makes getCount and getSize return 0.
		this.playList = pLists;
		this.notifyDataSetChanged();
	}
	
	public int getSize(){
		return playList != null ? playList.size() : 0;
	}

	/**
	 * The view is refreshed only when the list actually contained the playlist.
	 */
	public boolean remove(Playlist a) {
		boolean b = false;
		if(playList != null){
			if(playList.remove(a)){
				notifyDataSetChanged();
				b = true;
			}
		}
		return b;
	}
}
