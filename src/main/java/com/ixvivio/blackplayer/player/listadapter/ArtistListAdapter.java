/*
 * Supplies list rows for artists read from the device's media store, each with the name, track and
 * album counts and artwork from an ArtistMetadataFetcher. The constructor takes the shared
 * soft-referenced artist array from MusicHelpers when present. Otherwise it starts an AsyncTask
 * that queries the store, fills that cache and replaces the adapter's array on the UI thread.
 * Every getView call cancels the row's previous image request and starts a new one. release stops
 * both the fetcher and a pending load.
 */
package com.ixvivio.blackplayer.player.listadapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import java.lang.ref.SoftReference;

public class ArtistListAdapter extends BaseAdapter {
	private Context context;
	private Artist[] artList;
	private ProgressBar progressBar;
	private LayoutInflater mInflater;	
	private Typeface typeface;	
	private ArtistMetadataFetcher fetcher;	
	private BitmapDrawable defaultArtwork;	
	private ArtistListLoader loader;
	
	public ArtistListAdapter(Context context, ProgressBar progressBar){
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.typeface = TypefaceResources.getLight(context);
		// The loader is created even when the cache is used; in that case it is never executed,
		// and release then cancels a task that never started.
		loader = new ArtistListLoader();		
		
		// Any cached array is accepted, even an empty one, unlike the size check in
		// AlbumListAdapter.
		if(MusicHelpers.artistArrayCache != null && MusicHelpers.artistArrayCache.get() != null){
			this.artList = MusicHelpers.artistArrayCache.get();
		} else {
			// The progress bar is shown only on pre-ICS platforms, and onPostExecute hides it
			// under the same condition.
			if(progressBar != null && !BlackPlayer.isICS){
				progressBar.setVisibility(View.VISIBLE);	
			}
			this.artList = new Artist[0];
			if(BlackPlayer.isICS){
				loader.executeOnExecutor(MusicHelpers.extraWorkers, (String[])null);
			}else loader.execute((String[])null);
		}			
		
		defaultArtwork = SharedImageResources.getInstance().getArtistSmall(context);
		fetcher = new ArtistMetadataFetcher(context, defaultArtwork, false, true);
		this.progressBar = progressBar;
	}
	
	/**
	 * cancel(false) lets a running query finish but suppresses onPostExecute, so a cancelled load
	 * does not update this adapter, though the cache write in doInBackground still happens.
	 */
	public void release(){
		if(fetcher != null) fetcher.release();
		if(loader != null) {
			try {
				loader.cancel(false);
			} catch (Exception e) {
				Log.e("SyncSpeakr loader", e.getMessage());
			}	
		}
	}	
	
	@Override
	public int getCount() {
		return artList != null ? this.artList.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return artList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	static class ViewHolder {
		TextView tvTitle;
		TextView tvArtist;
		TextView tvDuration;		
		ImageView imgArtist;
		ArtistMetadataFetcher.ImageFetcher request;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View vi = convertView;
		 ViewHolder holder;
		 
         if(convertView==null){
        	vi = mInflater.inflate(R.layout.listitem_artist, null);  
        	holder = new ViewHolder();
        	vi.setTag(holder);
         	holder.tvTitle = (TextView)vi.findViewById(R.id.tv_singlesong_title);
         	holder.tvArtist = (TextView)vi.findViewById(R.id.tv_singlesong_artist);  
         	holder.imgArtist = (ImageView)vi.findViewById(R.id.img_songlist_art);
         	holder.tvTitle.setTypeface(typeface);
         	holder.tvArtist.setTypeface(typeface);       	
         } else {
        	holder = (ViewHolder)vi.getTag();
         }     
         Artist artist = artList[position];
         if( artist != null){
        	// An artist with zero albums shows only its track count.
        	if(artist.getNumAlbums() != 0){
        		holder.tvArtist.setText(artist.getNumTracks() + " tracks " + artist.getNumAlbums() + " albums");
        	}else {
        		holder.tvArtist.setText(artist.getNumTracks() + " tracks");
        	}
        	// The old request is cancelled so a late result for the previous artist does not
        	// overwrite this row's image; a fresh fetch starts on every bind, even for the same
        	// artist.
        	if(holder.request != null){
        		holder.request.cancel();
			}
        	holder.request = fetcher.fetchArtistMeta(artist.getTitle(), holder.imgArtist, false); 	
        	holder.tvTitle.setText(artist.getTitle());
         }   
         return vi;
	}
	
	/**
	 * Reads artists off the UI thread into result; the adapter's array is swapped only in
	 * onPostExecute.
	 */
	private class ArtistListLoader extends AsyncTask<String, Void, Void> {
		private Artist[] result;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			
			final String[] proj= {
					  MediaStore.Audio.Artists._ID, 
					  MediaStore.Audio.Artists.ARTIST,  
					  MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
					  MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
					  };	
			
			if(context !=null){
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
					proj, 
					null,
					null, 
					MediaStore.Audio.Artists.ARTIST + " ASC"); 		
			
			// The array is sized from the cursor count, so each cursor row fills exactly one slot.
			final Artist[] tempList =new Artist[cursor != null ? cursor.getCount() : 0];				
	
			   int c = 0;
			   // An empty or missing cursor leaves result null, so the adapter keeps its empty
			   // array and no cache is written; the next adapter then queries again.
			   if(cursor != null && cursor.getCount() != 0){			   			
				   while (cursor.moveToNext()) {					  
					  // Artist takes the track count (column 3) before the album count (column 2),
					  // the reverse of the projection order.
					  tempList[c++] = new Artist(cursor.getInt(0),cursor.getString(1),cursor.getInt(3),cursor.getInt(2)); 
					  
				   }
				   if(cursor != null)cursor.close();	
				   result = tempList;	
				   MusicHelpers.artistArrayCache = new SoftReference<Artist[]>(tempList);
			   } else if(cursor != null) cursor.close();
			}
			return null;
		}

		@Override
	 	protected void onProgressUpdate(Void... values) {
		 }
		
		 @Override
	 	 protected void onPostExecute(Void reval) {
			 if(progressBar !=null){
				 if(!BlackPlayer.isICS)progressBar.setVisibility(View.GONE);
				 
			 }
			 if(result != null) artList = result;
			 notifyDataSetChanged();		    
		 }
	}

}
