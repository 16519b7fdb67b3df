/*
 * Settings screen for artist and album metadata. Two checkboxes store through BlackPlayer whether
 * metadata is enabled and whether it is fetched only on Wi-Fi, one button deletes every stored
 * artist image, and two buttons start background downloads. onActivityCreated wires each control
 * and opens the two SQL handlers, and onDestroy closes them. Each download button checks
 * connectivity, shows a ProgressDialog whose Cancel button cancels the matching AsyncTask, and
 * keeps that task in a field. The album task asks Last.fm for art for albums with no cached
 * artwork, and the artist task hands each artist name to ArtistMetadataFetcher; both report
 * progress to their dialog and end with a Toast count.
 */
package com.ixvivio.blackplayer.player.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.Artist;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.AndroidLastFmServerFactory;
import com.ixvivio.blackplayer.player.util.ArtistImage;
import com.ixvivio.blackplayer.player.util.ArtistMetadataFetcher;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;
import com.ixvivio.blackplayer.player.util.sql.ArtistImageSQLHandler;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

import fm.last.api.WSError;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is for Metadata-handling.
 * 
 */
public class MetadataFragment extends SherlockFragment {
	/**
	 * Log tag used by every error and debug line in this fragment.
	 */
	private static final String tag = "MetadataFragment";
		
	/**
	 * Opened in onActivityCreated. artistSQL backs the delete button. albumSQL is passed to the
	 * artwork cache lookup inside the album task and is closed either in onDestroy or in that
	 * task's onCancelled.
	 */
	private ArtistImageSQLHandler artistSQL;
	private AlbumArtworkSQLHandler albumSQL;			

	/**
	 * Kept so the Cancel buttons and onDestroy can cancel the running tasks; each click replaces
	 * the field with a new task.
	 */
	private AsyncTask<Void, String, Void> artistDownloader, albumArtDownloader;
	/**
	 * Set on the UI thread by the button handlers and read by each task's onProgressUpdate and
	 * onPostExecute, which null-check them first.
	 */
	private ProgressDialog progressDialogDownloadArtist, progressDialogDownloadAlbum;
	
	/**
	 * Screen density in dots per inch, read once in onActivityCreated; the album task compares it
	 * with DENSITY_MEDIUM to pick which Last.fm image index to fetch.
	 */
	private int dpi;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.fragment_metadata, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		final Typeface tfRegular = TypefaceResources.getRegular(getSherlockActivity()),
				tfBold = TypefaceResources.getBold(getSherlockActivity());
		
		// In immersive mode the library root's padding is set to zero; a layout without that view
		// only logs an error.
		if(BlackPlayer.isImmersive){
			View v = getView().findViewById(R.id.library_root);
			if(v != null)
				v.setPadding(0, 0, 0, 0);
			else
				Log.e("Immersive", "Library root not found!!!");
		}
		
		this.artistSQL 		= new ArtistImageSQLHandler(getSherlockActivity());
		this.albumSQL 		= new AlbumArtworkSQLHandler(getSherlockActivity());
		
		// For example 160 on an mdpi screen, which equals DisplayMetrics.DENSITY_MEDIUM.
		this.dpi 			= getResources().getDisplayMetrics().densityDpi;
		
		CheckBox chbxEnableMetadata = (CheckBox) getView().findViewById(R.id.chbx_metadata_enable_metadata);
		chbxEnableMetadata.setTypeface(tfBold);
		// Each checkbox is seeded from the stored preference before its listener is attached, so
		// this setChecked does not write the value back.
		chbxEnableMetadata.setChecked(BlackPlayer.hasEnabledMetadata(getSherlockActivity()));
		chbxEnableMetadata.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BlackPlayer.setMetadataEnabled(getSherlockActivity(), isChecked);
			}
		});
		
		CheckBox chbxEnableWifiOnly = (CheckBox) getView().findViewById(R.id.chbx_metadata_enable_onlywifi);
		chbxEnableWifiOnly.setTypeface(tfBold);
		chbxEnableWifiOnly.setChecked(BlackPlayer.onlyMetadataWhenOnWifi(getSherlockActivity()));
		chbxEnableWifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BlackPlayer.setOnlyMetadataWhenOnWifi(getSherlockActivity(), isChecked);
			}
		});
		
		Button btnDeleteArtistData = (Button) getView().findViewById(R.id.btn_metadata_delete_artists);
		btnDeleteArtistData.setTypeface(tfRegular);
		btnDeleteArtistData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
				alert.setMessage("Delete all Artist images?");
				alert.setTitle("Confirm");

				alert.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Image files are removed while the rows that describe them still
								// exist, and the count is taken before removeAllArtistImages
								// empties the table.
								List<ArtistImage> imageList = artistSQL.getAllArtistImages();
								int count = imageList.size();
								for (ArtistImage image : imageList)
									image.deleteStoredImages();
								
								artistSQL.removeAllArtistImages();
								dialog.cancel();
								
								// Also clears the in-memory cache held statically by
								// ArtistMetadataFetcher, so cached entries do not outlive the
								// deleted rows.
								if(ArtistMetadataFetcher.cache != null)
									ArtistMetadataFetcher.cache.evictAll();
								
								Toast.makeText(getSherlockActivity(), count + " artists was deleted.", Toast.LENGTH_SHORT).show();;
							}
						});

				alert.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				
				AlertDialog dialog = alert.create();
				dialog.show();
			}
		});
		
		Button btnDownloadAllArtistData = (Button) getView().findViewById(R.id.btn_metadata_download_artists);
		btnDownloadAllArtistData.setTypeface(tfRegular);
		btnDownloadAllArtistData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both download buttons return early when offline, before any dialog or task is
				// created.
				if(!BlackPlayer.hasInternet(getSherlockActivity())){
					Toast.makeText(getSherlockActivity(), "No Internet connection.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				progressDialogDownloadArtist = new ProgressDialog(getSherlockActivity());
				progressDialogDownloadArtist.setTitle("Download Artist Metadata");
				progressDialogDownloadArtist.setMessage("Initializing");
				// The Back key cannot dismiss the dialog; it closes only through the Cancel button
				// or the task's onPostExecute.
				progressDialogDownloadArtist.setCancelable(false);
				progressDialogDownloadArtist.setIndeterminate(true);
				progressDialogDownloadArtist.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel(false) does not interrupt the worker thread; the loop stops at
						// its next isCancelled check. AsyncTask then calls onCancelled instead of
						// onPostExecute, so no Toast appears.
						if(artistDownloader != null)
							artistDownloader.cancel(false);
						
						dialog.cancel();
					}
				});
				
				progressDialogDownloadArtist.show();

	 			// doInBackground runs on a worker thread; the returned task is kept so it can be
	 			// cancelled.
	 			artistDownloader = new ArtistLoaderTask().execute((Void) null);
			}
		});
		
		Button btnDownloadAlbumArt = (Button) getView().findViewById(R.id.btn_metadata_download_albumart);
		btnDownloadAlbumArt.setTypeface(tfRegular);
		btnDownloadAlbumArt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!BlackPlayer.hasInternet(getSherlockActivity())){
					Toast.makeText(getSherlockActivity(), "No Internet connection.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				progressDialogDownloadAlbum = new ProgressDialog(getSherlockActivity());
				progressDialogDownloadAlbum.setTitle("Downloading missing Album Art");
				progressDialogDownloadAlbum.setMessage("Initializing");
				progressDialogDownloadAlbum.setCancelable(false);
				// Determinate from the start; onProgressUpdate sets its max and position on each
				// album.
				progressDialogDownloadAlbum.setIndeterminate(false);
				progressDialogDownloadAlbum.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(albumArtDownloader != null)
							albumArtDownloader.cancel(false);
						
						dialog.cancel();
					}
				});
				
				progressDialogDownloadAlbum.show();
				
				albumArtDownloader = new AlbumArtLoaderTask().execute((Void) null);
			}
		});
		
		
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		// Both tasks are asked to stop before the database handles are closed.
		if(albumArtDownloader != null)
			albumArtDownloader.cancel(false);

		if(artistDownloader != null)
			artistDownloader.cancel(false);
		
		try{
			artistSQL.close();
			// While the album task is still running, its onCancelled closes the handle instead.
			if(albumSQL != null && (albumArtDownloader == null || albumArtDownloader.getStatus() == AsyncTask.Status.FINISHED)) {
				albumSQL.close(); // Manually close.
				albumSQL = null;
			}
		} catch(Exception e){Log.e(tag, "Exception when closing db", e);}
		
		super.onDestroy();
	}
	
	/**
	 * Counters are written in doInBackground and read in onProgressUpdate on the UI thread;
	 * newAlbumArt feeds the final Toast.
	 */
	private class AlbumArtLoaderTask extends AsyncTask<Void, String, Void>{
		int newAlbumArt = 0,
				amountOfAlbums = 0,
				currAlbum = 0;
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			List<Album> albumList;
			// The shared soft-referenced album list is reused only when it holds more than one
			// album. A missing, cleared, empty or one-entry list triggers a fresh MediaStore
			// query.
			if(MusicHelpers.albumListCache == null || MusicHelpers.albumListCache.get() == null || MusicHelpers.albumListCache.get().size() <= 1){
				String[] projection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,  MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ARTIST };
				// Stops if the fragment is detached, since the content resolver comes from the
				// activity.
				if(getSherlockActivity() == null)
					return null;

				// Sorting by album title ascending puts rows with equal titles next to each other,
				// which the grouping below relies on.
				Cursor cursor = getSherlockActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
				
				// Step 1: Create all albums
				albumList = new ArrayList<Album>(cursor.getCount());
				Album lastAlbum = null;				
				while(cursor.moveToNext()){
					final String albumName = cursor.getString(1);
					
					// Step 1.2: Create album and set its artist
					Album album = new Album(cursor.getInt(0), albumName, cursor.getInt(2));
					album.setArtist(cursor.getString(3));
					
					// Step 1.3: Add to album group album
					if(lastAlbum != null && albumName.equals(lastAlbum.getTitle())){
						lastAlbum.addGroupAlbum(album);
					} else{
						albumList.add(album);
						
						// Step 1.4: Set current as last Album
						lastAlbum = album;
					}
				}
				cursor.close();
				// Stores the freshly built list for later runs and for other readers of
				// MusicHelpers.
				MusicHelpers.albumListCache = new SoftReference<List<Album>>(albumList);
			} else{
				albumList = MusicHelpers.albumListCache.get();
			}
			
			// The soft reference can be cleared between the check above and get, which leaves null
			// here.
			if(albumList == null)
				return null;
			
			String progress[] = new String[1];
			
			this.amountOfAlbums = albumList.size();
	        
	        // Placeholder drawable. getLowCachedArtwork returns this same instance when an album
	        // has no cached art, which the identity test below detects.
	        BitmapDrawable d = SharedImageResources.getInstance().getAlbumSmall(getSherlockActivity());
            
            // Checked again on the worker thread after the list is built; returning here still
            // runs onPostExecute, which reports 0 new album art.
            if(!BlackPlayer.hasInternet(getSherlockActivity())) 
            	return null;
            
            // Options shared by every decode in the loop. RGB_565 stores 2 bytes per pixel instead
            // of the 4 used by ARGB_8888. inPreferQualityOverSpeed is set only when
            // BlackPlayer.isICS, and the lint warning is suppressed on the method.
            android.graphics.BitmapFactory.Options sBitmapOptions;
            sBitmapOptions = new BitmapFactory.Options();
            sBitmapOptions.inDither = true;
    		if(BlackPlayer.isICS)
    			sBitmapOptions.inPreferQualityOverSpeed = true;
            sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            for(Album album: albumList) {
				
            	// Progress is published before the album is processed, so the first album shows as
            	// "1/N" while it is being looked up.
            	progress[0] = (++currAlbum) + "/" + amountOfAlbums + " : "  + album.getTitle();
				publishProgress(progress[0]);

				Drawable art = MusicHelpers.getLowCachedArtwork(getSherlockActivity(), album.getId(), d, albumSQL);
            	if(art == d){		// Album not cached
					long start = System.currentTimeMillis();
					
					// Checked before each network request, so a cancelled run makes no further
					// Last.fm calls.
					if(isCancelled())
						return null;
					
					fm.last.api.Album fmAlbum = null;
		
		            try {
		            	String artist = album.getArtist();
		            	if(artist == null)
		            		artist = "";
		            	
		            	// An album whose artist is "<unknown>" is marked in albumIgnoreCache and
		            	// skipped with no request and no sleep.
		            	if(artist.equals("<unknown>")){
		            		(MusicHelpers.albumIgnoreCache).put(album.getId(), 1);
		            		continue;
		            	}
		            	
		            	// An IOException leaves the album unmarked, while a WSError from the
		            	// service marks it in albumIgnoreCache. In both cases fmAlbum stays null
		            	// and no download follows.
		            	fmAlbum = AndroidLastFmServerFactory.getSecureServer().getAlbumInfo(artist, album.getTitle());
		    		} catch (IOException e) {
		            	Log.e(tag, "Error in AlbumArtDownloader", e);
		            	Log.e(tag, "Artist: " + album.getArtist());
		            	Log.e(tag, "Album: " + album.getTitle());
		    		} catch(WSError e2){
		    			(MusicHelpers.albumIgnoreCache).put(album.getId(), 1);
		    			Log.e(tag, "Error in AlbumArtDownloader", e2);
		    			Log.e(tag, "Artist: " + album.getArtist());
		    			Log.e(tag, "Album: " + album.getTitle());
		    		}
		            
		            URL url = null;
		            if(fmAlbum != null){
		                try {
		                	Log.e(tag, "Got LastFM Album!");
		                	
		                	// Image choice by count: with 3 or more images, a screen of at least
		                	// DENSITY_MEDIUM on ICS takes the last image and others take index 2.
		                	// With 2 images index 1 is used, and with 1 image index 0. For
		                	// example, 4 images on a 240 dpi ICS device gives index 3.
		                	if(fmAlbum.getImages().length > 0)
		                	{
		                		if(fmAlbum.getImages().length >= 3){                			
		                			if(MetadataFragment.this.dpi >= DisplayMetrics.DENSITY_MEDIUM && BlackPlayer.isICS)
		                				url = new URL(fmAlbum.getImages()[fmAlbum.getImages().length - 1].getUrl());
		                			else
		                				url = new URL(fmAlbum.getImages()[2].getUrl());
		                		} else if(fmAlbum.getImages().length >= 2) {
			                		url = new URL(fmAlbum.getImages()[1].getUrl());
			                	} else if(fmAlbum.getImages().length == 1) {
			                		url = new URL(fmAlbum.getImages()[0].getUrl());
			                	} else {
			                		url = null;
			                	}
		                	}
		                	
			            	if(url != null){
				                // decodeAndClose turns the stream into a Bitmap using the shared
				                // options; the boolean from setAlbumArt decides whether the album
				                // counts as new art.
				                Bitmap bitmap = MusicHelpers.decodeAndClose(url.openConnection().getInputStream(), sBitmapOptions);
				                Log.e(tag, "Got album bitmap");

				                if(MusicHelpers.setAlbumArt(bitmap, album, getSherlockActivity())){
				                	// A stored image clears any earlier ignore mark for this
				                	// album.
				                	MusicHelpers.albumIgnoreCache.delete(album.getId());
				                	newAlbumArt++;
				                	
				                	Log.e(tag, "Album art set successfully!");
				                } else {
				                	Log.e(tag, "Failed to set Bitmap to Album");
				                }
			            	}
						} catch (MalformedURLException e) {
			            	(MusicHelpers.albumIgnoreCache).put(album.getId(), 1);

			            	Log.e(tag, "Error in AlbumArtDownloader", e);
			            	Log.e(tag, "URL: " + url);
			            	Log.e(tag, "Artist: " + album.getArtist());
			            	Log.e(tag, "Album: " + album.getTitle());
						} catch (IOException e) {
			            	Log.e(tag, "Error in AlbumArtDownloader", e);
			            	Log.e(tag, "URL: " + url);
			            	Log.e(tag, "Artist: " + album.getArtist());
			            	Log.e(tag, "Album: " + album.getTitle());
		                } 
		            }
		            
		            // Throttle requests to at most one per 200 ms
					long elapsed = System.currentTimeMillis() - start;
					// A lookup that took 70 ms sleeps for 130 ms. One that took 250 ms gives -50,
					// so continue moves straight to the next album without sleeping.
					if(200 - elapsed > 0){
						try{
							Log.d(tag, "Sleeping for " + (200 - elapsed));
							Thread.sleep(200 - elapsed);
						} catch (InterruptedException e) {}
	            	} else{
	            		Log.d(tag, "Sleeping for 0ms.");
	            		continue;
	            	}
            	}

   				// Reached for cached albums and after a sleep; ends the loop once the task is
   				// cancelled.
   				if(isCancelled())
   					return null;
			}
	        
	        return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread. Max and position are set on every update from the counters
			// themselves rather than from the message string.
			if(progressDialogDownloadAlbum != null){
				progressDialogDownloadAlbum.setMessage(values[0]);
				progressDialogDownloadAlbum.setIndeterminate(false);
				progressDialogDownloadAlbum.setMax(amountOfAlbums);
				progressDialogDownloadAlbum.setProgress(currAlbum);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Once the fragment is gone, the handle left open by onDestroy is closed here.
			if(getSherlockActivity() == null && albumSQL != null) {
				albumSQL.close();
				albumSQL = null;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialogDownloadAlbum != null)
				progressDialogDownloadAlbum.cancel();
			
			// Cleared so a later progress update from this task finds no dialog.
			progressDialogDownloadAlbum = null;
			
			Toast.makeText(getSherlockActivity(), newAlbumArt + " new Album art found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counters shared between the worker and the UI-thread callbacks; newArtistDownloaded counts
	 * the artists for which downloadArtist returned true.
	 */
	private class ArtistLoaderTask extends AsyncTask<Void, String, Void>{
		int newArtistDownloaded = 0,
				amountOfArtists = 0,
				currArtist = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
			Artist[] artList;
			// Unlike the album list, any live cached artist array is reused, whatever its length.
			if(MusicHelpers.artistArrayCache == null || MusicHelpers.artistArrayCache.get() == null){
				String[] proj = { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
						MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
				if(getSherlockActivity() == null)
					return null;

				Cursor cursor = getSherlockActivity().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
				
				int counter = 0;
				// The array is sized from the cursor count and filled in row order. The Artist
				// constructor gets column 3 (tracks) before column 2 (albums).
				artList = new Artist[cursor.getCount()];
				while(cursor.moveToNext()){
					artList[counter++] = new Artist(cursor.getInt(0), cursor.getString(1), cursor.getInt(3), cursor.getInt(2));
				}
				
				if(cursor != null)
					cursor.close();
				MusicHelpers.artistArrayCache = new SoftReference<Artist[]>(artList);
			} else{
				artList = MusicHelpers.artistArrayCache.get();
			}
			
			// An empty library ends the task before any fetcher is created; onPostExecute then
			// shows 0.
			if(artList == null || artList.length < 1)
				return null;
		
			String progress[] = new String[1];
			// One fetcher, given the shared artist grid image, serves the whole run. It is
			// released after the loop, including when the loop breaks on cancellation.
			ArtistMetadataFetcher artistFetcher = new ArtistMetadataFetcher(getSherlockActivity(), SharedImageResources.getInstance().getArtistGrid(getSherlockActivity()), false, false);
			
            this.amountOfArtists = artList.length;

            for(int i = 0; i < artList.length; i++) {
				Log.e(tag, "Getting metadata for " + artList[i].getTitle());

            	// Uses break rather than return so that the release below still runs.
            	if(isCancelled())
   					break;
            	
            	if(artistFetcher.downloadArtist(artList[i].getTitle()))
            		newArtistDownloaded++;
            	
            	// Progress is published after the artist is handled, so the count shows completed
            	// artists, for example "3/10 : Name" after the third.
            	progress[0] = (++currArtist) + "/" + amountOfArtists + " : "  + artList[i].getTitle();
				publishProgress(progress[0]);
            }
            
            artistFetcher.release();
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(progressDialogDownloadArtist != null){
				progressDialogDownloadArtist.setMessage(values[0]);
				progressDialogDownloadArtist.setIndeterminate(false);
				progressDialogDownloadArtist.setMax(amountOfArtists);
				progressDialogDownloadArtist.setProgress(currArtist);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Nothing is shown once the fragment is detached, because the Toast needs the activity
			// as its context.
			if(getSherlockActivity() == null)
				return;
			
			if(progressDialogDownloadArtist != null)
				progressDialogDownloadArtist.cancel();
			
			progressDialogDownloadArtist = null;
			
			Toast.makeText(getSherlockActivity(), newArtistDownloaded + " new Artist metadata downloaded.", Toast.LENGTH_SHORT).show();
		}
	}
}
