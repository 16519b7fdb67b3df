/*
 * Backs a grid of artists, where each cell shows the name, an optional track and album count and
 * artwork fetched by an ArtistMetadataFetcher. The artist array is held as given and swapped
 * wholesale through setItems, which never stores null. getView reuses cells through a ViewHolder
 * that remembers which artist id it shows. Text and image work is redone only when a recycled cell
 * changes artist. release hands cleanup to the fetcher.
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
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class ArtistGridListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private Artist[] artistList; 	
	private Typeface typeface;	
	private BitmapDrawable defaultArtwork;
	private boolean showArtistAmount;
	private ArtistMetadataFetcher fetcher;

	/**
	 * A null array becomes an empty one. Whether counts are shown is read once here, so a change
	 * to that setting reaches only adapters created afterwards.
	 */
	public ArtistGridListAdapter(Context c,Artist[] artistList) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);	
		if(artistList == null){
			this.artistList = new Artist[0];
		}else {
			this.artistList = artistList;
		}			
		this.defaultArtwork = SharedImageResources.getInstance().getArtistGrid(mContext);
		this.showArtistAmount = BlackPlayer.showArtistAmount(mContext);		
		this.fetcher = new ArtistMetadataFetcher(mContext, defaultArtwork, false, true);	
		this.typeface = TypefaceResources.getLight(mContext);
	}
	
	@Override
	public int getCount() {
		return artistList != null ? artistList.length : 0;
	}
	
	public void release(){
		if(fetcher != null) fetcher.release();
	}

	@Override
	public Object getItem(int position) {
		return artistList != null && position < artistList.length ? this.artistList[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
    /**
     * artistId starts at -1 so a freshly inflated cell always binds on its first use.
     */
    static class ViewHolder {
    	TextView tvTitle;
    	TextView tvAmount;
    	ImageView imgArtistArt;
    	ArtistMetadataFetcher.ImageFetcher request;
    	int artistId = -1;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	 View vi=convertView;
    	 ViewHolder holder;
        if(convertView==null){
        	vi = mInflater.inflate(R.layout.listitem_artistgrid, null);
        	holder = new ViewHolder();
        	holder.tvTitle = (TextView)vi.findViewById(R.id.tv_artistgrid_title);
        	holder.tvAmount = (TextView)vi.findViewById(R.id.tv_artistgrid_amount); 
        	holder.imgArtistArt = (ImageView)vi.findViewById(R.id.img_artistgrid_art);
        	holder.tvTitle.setTypeface(typeface); 
        	// The amount view is made visible only when counts are enabled and only at inflation;
        	// otherwise it keeps the visibility set in the layout.
        	if(showArtistAmount){
        		holder.tvAmount.setVisibility(View.VISIBLE);
        		holder.tvAmount.setTypeface(typeface);        	
    		}
        	vi.setTag(holder);
        }else {
           	holder = (ViewHolder) vi.getTag();
        }
        
        Artist artist = this.artistList[position];
        int artistId = artist.getId();
        // Only rebind when the recycled view shows a different artist
        if(artistId != holder.artistId){
	        // The previous artist's image request is cancelled and dropped before the new one
	        // starts, so its result cannot replace the new artwork.
	        if(holder.request != null){
	        	holder.request.cancel();
	        	holder.request = null;
	        }	        	        
	        // Example: 12 tracks across 3 albums reads "12 tracks 3 albums"; with zero albums only
	        // "12 tracks" is shown.
	        if(showArtistAmount){
	    		if(artist.getNumAlbums() != 0){
	    			holder.tvAmount.setText(artist.getNumTracks() + " tracks " + artist.getNumAlbums() + " albums");
	    		}else {
	    			holder.tvAmount.setText(artist.getNumTracks() + " tracks");
	    		}	    		
	    	}	        
	        holder.artistId = artistId;
	        holder.tvTitle.setText(artist.getTitle());
	        if(fetcher != null){
	        	// Album ids are no artist ids: the album ignore cache is not asked here (the fetcher marks artists without art).
	        	holder.request = fetcher.fetchArtistMeta(artist.getTitle(), holder.imgArtistArt, true);
	        }else {
	        	holder.imgArtistArt.setImageDrawable(defaultArtwork);
	        }	        	     	
        }        
        return vi;
	}
	
	/**
	 * Because binding is keyed on artist id, a cell whose artist id is unchanged keeps its earlier
	 * text and image even if the new Artist object differs.
	 */
	public void setItems(Artist[] artList){
		if(artList == null){
			this.artistList = new Artist[0];
		}else this.artistList = artList;		
		this.notifyDataSetChanged();
	}

}
