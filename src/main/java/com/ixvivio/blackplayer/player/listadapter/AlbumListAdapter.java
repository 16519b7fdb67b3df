/*
 * Feeds a list view with album rows: one entry per distinct album title from the device's media
 * store, with the title, a track or merged-album count and cover art fetched in the background.
 * The constructor either reuses the shared soft-referenced album list in MusicHelpers or starts a
 * loader. That loader queries the store, groups albums and publishes the result both to that cache
 * and to this adapter. getView recycles rows through a ViewHolder and cancels each row's earlier
 * art request before starting a new one. Callers should call release when the list goes away so a
 * pending load is cancelled.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.AlbumFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Album> albumList;
	private LayoutInflater mInflater;	
	private Typeface typeface;
	
	private BitmapDrawable defaultArtwork;
	private AlbumFetcher albumFetcher;
	private boolean showMerged;
	
	private ProgressBar progressBar;
	private AsyncTask<String, Void, Void> loader;
	
	public AlbumListAdapter(Activity context,ProgressBar progressBar, boolean showMerged){
		this.showMerged = showMerged;
		this.context = context;
		this.typeface = TypefaceResources.getLight(context);	
		this.progressBar = progressBar;
		mInflater = LayoutInflater.from(context);	
				
		// A cached list is reused only when it holds more than three albums; with three or fewer
		// the store is queried again. The soft reference can be cleared by the garbage collector,
		// so get() is checked for null before use.
		if(MusicHelpers.albumListCache != null && MusicHelpers.albumListCache.get() != null && MusicHelpers.albumListCache.get().size() > 3){
			this.albumList = MusicHelpers.albumListCache.get();
		}else {
			this.albumList = new ArrayList<Album>();
			if(progressBar != null) 
				progressBar.setVisibility(View.VISIBLE);
			// On ICS and later the load runs on the shared extraWorkers executor; older platforms
			// use plain execute.
			if(BlackPlayer.isICS){
				loader = new AlbumListLoader().executeOnExecutor(MusicHelpers.extraWorkers, "");
			}else {
				loader = new AlbumListLoader().execute("");
			}
		}		
		
		this.defaultArtwork = SharedImageResources.getInstance().getAlbumSmall(context);
		albumFetcher = new AlbumFetcher(context, defaultArtwork, null);		
	}	
	
	/**
	 * Cancels the load without interrupting its thread; a cancelled AsyncTask skips onPostExecute,
	 * so the list and progress bar are then left as they are.
	 */
	public void release(){
		if(loader != null){
			loader.cancel(false);
		}
	}

	@Override
	public int getCount() {
		return albumList != null ? this.albumList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albumList != null && position < albumList.size() ? this.albumList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View vi=convertView;
		 ViewHolder holder;
        if(convertView==null){
        	vi = mInflater.inflate(R.layout.listitem_album, null);  
        	holder = new ViewHolder();  
        	holder.tvTitle = (TextView)vi.findViewById(R.id.tv_singlesong_title);
        	holder.tvArtist = (TextView)vi.findViewById(R.id.tv_singlesong_artist);  
        	holder.imgAlbumArt = (ImageView)vi.findViewById(R.id.img_songlist_art);    	
        	holder.tvTitle.setTypeface(typeface);
        	holder.tvArtist.setTypeface(typeface);	
        	vi.setTag(holder);
        }else{
        	holder=(ViewHolder)vi.getTag();
        }
        Album album;
        if(this.albumList !=null){  			
       		 album = albumList.get(position);        		
      		 if( album != null){
	       		holder.tvTitle.setText(album.getTitle());
	       		// With merging shown, the count adds one for the entry itself: an album with two
	       		// grouped albums reads "3 merged albums, N tracks". Without merging, a single
	       		// track uses the singular label.
	       		if(showMerged){
	       			if(album.getGroupedAlbums() != null && album.getGroupedAlbums().size() > 0){
	       				holder.tvArtist.setText((album.getGroupedAlbums().size() + 1) + " merged albums, " + album.getAmount() + " tracks");
	   				}else {
	   					holder.tvArtist.setText(album.getAmount() + " tracks");
	   				}	       			
	       		}else {
	       			if(album.getAmount() == 1){
	       				holder.tvArtist.setText("1 track");
	       			}else {
	       				holder.tvArtist.setText(album.getAmount() + " tracks");
	       			}
	       		}	       		
	       		int albumid =  album.getId();	       		
	       		// A recycled row may still have a fetch pending for the album it showed before;
	       		// cancelling it keeps that late result from landing on this row.
	       		if(holder.request != null){
	       			holder.request.cancel();
	       		}
	       		// Albums with a nonzero value in the ignore cache get the default artwork without
	       		// a fetch, and the holder keeps no request to cancel.
	       		if(MusicHelpers.albumIgnoreCache.get(albumid, 0) == 0){
	       			holder.request = albumFetcher.fetchAlbumArt(holder.imgAlbumArt, albumid);
            	}else {
            		holder.imgAlbumArt.setImageDrawable(defaultArtwork); 
            		holder.request = null;
            	}	        	
      		 }      		 
        }
        return vi;
	}	
	
	/**
	 * A null list is replaced by an empty one so getCount and getView never see null.
	 */
	public void setItems(List<Album> albums){
		if(albums == null){
			this.albumList = new ArrayList<Album>();
		}else this.albumList = albums;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Runs the media-store query off the UI thread; only onPostExecute, on the UI thread, replaces
	 * the adapter's list.
	 */
	private class AlbumListLoader extends AsyncTask<String, Void, Void> {
		private List<Album> loaded;
		 @Override
		 protected Void doInBackground(String... args) {    	
			final String[] projection = { 
				  MediaStore.Audio.Albums._ID, 
				  MediaStore.Audio.Albums.ALBUM, 
				  MediaStore.Audio.Albums.NUMBER_OF_SONGS,
				  MediaStore.Audio.Albums.ARTIST
				  };
	    			
				if(context !=null){
					Cursor cursor = context.getContentResolver().query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
							projection, 
							null, 
							null, 
							MediaStore.Audio.Media.ALBUM + " ASC"); 
					
					if(cursor == null){
						return null;
					}
					// Sorting by album title in the query puts equal titles next to each other,
					// which the grouping below relies on: rows "Live", "Live", "Zed" give two
					// entries, the first holding one grouped album.
					final List<Album> tempArray = new ArrayList<Album>(cursor.getCount());
					Album lastAlbum = null;
					while (cursor.moveToNext()) {
						String title = cursor.getString(1);
						Album album = new Album(cursor.getInt(0),title,cursor.getInt(2));
						album.setArtist(cursor.getString(3));
					   
						// Consecutive albums sharing a title are merged into the first one
						if(lastAlbum == null || !title.equals(lastAlbum.getTitle())){
							tempArray.add(album);
							lastAlbum = album;
						}else {
							lastAlbum.addGroupAlbum(album);
						}
					   
					   }		
					cursor.close();
					// loaded stays null when the query returns no cursor, so the adapter keeps its
					// current list; the cache is replaced only after a full pass over the cursor.
					loaded = tempArray;
					MusicHelpers.albumListCache = new SoftReference<List<Album>>(tempArray);
					return null;
				}
			return null;
		}		
		 @Override
	 	 protected void onPostExecute(Void reval) {
			 if(context !=null) {
				 if(progressBar !=null){
					 progressBar.setVisibility(View.GONE);
				 }
				 if(loaded != null){
					 albumList = loaded;
				 }
				 notifyDataSetChanged();	
			 }	 
		 }
	 
	 }	
	
	/**
	 * Per-row view references plus the row's pending art request, kept so a recycled row can
	 * cancel it.
	 */
	static class ViewHolder {
		TextView tvTitle;
		TextView tvArtist;
		ImageView imgAlbumArt;		
		AlbumFetcher.AlbumRequest request;
	}
}
