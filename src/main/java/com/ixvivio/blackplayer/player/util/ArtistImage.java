package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvivio.blackplayer.music.helpers.MusicHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;

@SuppressWarnings("serial")
public class ArtistImage implements Serializable{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2008816418948238722L;

	private String title;
	private int id;
	
	private String localUrlSmall;
	
	/**
	 * Local path of the stored image
	 */
	private String localUrl;
	
	/**
	 * URL for high resolution image
	 */
	private String highResUrl;
	
	/**
	 * URL for standard resolution image
	 */
	private String url;
	private String summary;
	
	private static String tag;
	
	public ArtistImage(int id, String title, String localUrl, String url, String highResUrl, String summary){
		this.id = id;
		this.title = title;
		this.localUrl = localUrl;
		this.url = url;
		this.highResUrl = highResUrl;
		this.summary = summary;
	}
	
	
	/**
	 * Leaves every field null and id 0, so both local bitmap loaders return null until paths are
	 * set.
	 */
	public ArtistImage(){
		
	}
	
	/**
	 * The small url is the local path of the low res version of the image
	 */
	public String getLocalUrlSmall() {
		return localUrlSmall;
	}


	public void setLocalUrlSmall(String localUrlSmall) {
		this.localUrlSmall = localUrlSmall;
	}

	public String getLocalURL(){
		return localUrl;
	}
	
	public String getHighResUrl() {
		return highResUrl;
	}

	public void setHighResUrl(String highResUrl) {
		this.highResUrl = highResUrl;
	}


	public String getURL(){
		return url;
	}
	
	public String getSummary(){
		return summary;
	}
	
	public void setSummary(String summary){
		this.summary = summary;
	}
	
	public void setID(int id){
		this.id = id;
	}
	
	public void setURL(String url){
		this.url = url;
	}
	
	public void setLocalURL(String localUrl){
		this.localUrl = localUrl;
	}
	
	
	public int getID(){
		return id;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Load the Bitmap representation of this object
	 * from file. {@link ArtistImage} must contain
	 * localUrl and file must exist
	 * @param context unused
	 * @return the loaded Bitmap, NULL if not
	 */
	public Bitmap getBitmapFromLocalUrl(Context context){
		// Returns null when no local path is set or the file cannot be decoded.
		if(localUrl != null){
			Bitmap b = loadBitmapFromFile(localUrl);
			if(b != null){
				return b;
			}
		}

		return null;
	}
	
	/**
	 * Load the Bitmap representation of this object
	 * from file. {@link ArtistImage} must contain
	 * localUrlSmall and file must exist
	 * @param context unused
	 * @return the loaded Bitmap, NULL if not
	 */
	public Bitmap getSmallBitmapFromLocalUrl(Context context){
		if(localUrlSmall != null){
			Bitmap b = loadBitmapFromFile(localUrlSmall);
			
			if(b != null){
				return b;
			}
		}
		return null;
	}
	
	
	public static Bitmap loadBitmapFromFile(String filePath){
		Bitmap b = null;
		// A path containing the "NO_IMAGE" marker counts as having no image, so null is returned
		// before any file access. A null filePath throws NullPointerException here.
		if(filePath.contains(INVALID_IMAGE_URL)){
			return b;
		}
		
		try {
			// Uses the shared options below. A missing file or an OutOfMemoryError leaves b null,
			// so callers only ever see a bitmap or null.
			b =  MusicHelpers.decodeAndClose(new FileInputStream(new File(filePath)), options);
		} catch (FileNotFoundException e) {
			Log.v(tag, "Error while saveImageToLocation0", e);
		} catch (OutOfMemoryError e) {
			BlackPlayer.handleOutOfMemory();
		}
		return b;
	}
	
	private static final String INVALID_IMAGE_URL = "NO_IMAGE";
	/**
	 * Shared by every decode and set once in the static block. RGB_565 takes 2 bytes per pixel, so
	 * a 500x500 image needs 500,000 bytes instead of 1,000,000.
	 */
	private static final BitmapFactory.Options options = new BitmapFactory.Options();
    static{
    	options.inDither = true;
    	options.inPreferredConfig = Bitmap.Config.RGB_565; //uses 1/2 memory of Argb 8888
    }
	
	/**
	 * Stores the provided {@link Bitmap} to the external cache directory.
	 * <br>field {@link ArtistImage#getLocalUrlSmall()} will be set by this method.
	 * @return TRUE if success. FALSE if not.
	 */
	public static boolean saveBitmapToCacheLowRes(Bitmap small, ArtistImage toResize, Context context){
		// An empty title, a null bitmap or a recycled bitmap gives false without writing, and
		// localUrlSmall keeps its old value.
		boolean success = true;
		if(toResize.getTitle() == null || toResize.getTitle().length() == 0
				|| small == null || small.isRecycled()){
			
			success = false;
		}else
		{
			File cacheFolder = context.getExternalCacheDir();
			
			// Requiring length > 1 rejects an empty path or a bare root such as "/".
			if(cacheFolder != null && cacheFolder.getAbsolutePath() != null 
					&& cacheFolder.getAbsolutePath().length() > 1)
			{
				try {
					// Names the file by current time. Two saves in the same millisecond share a
					// name, and the later one overwrites the earlier.
					String path =  cacheFolder.getAbsolutePath() + File.separator +System.currentTimeMillis() + ".jpeg";
					boolean couldSave = saveBitmapToLocation(small, path);
					if(!couldSave){//couldnt save file, try with hashcode of title
						Log.e(tag, "Error while saveBitmapToCache couldnt save to external cache with title: " + toResize.getTitle());
						// The hash name is stable per title, so repeated saves of one title
						// overwrite the same file. If the hash is Integer.MIN_VALUE, Math.abs
						// keeps the minus sign in the name.
						path =  cacheFolder.getAbsolutePath() + File.separator +  Math.abs(toResize.getTitle().hashCode()) + ".jpeg";
						
						if(!saveBitmapToLocation(small, path)){
							Log.e(tag, "Error while saveBitmapToCache couldnt save to external cache with hashCode, url: " + path);
							success = false;
						}else{
							Log.d(tag, "Bitmap was saved to external cache with hashcode, url: " + path);
							toResize.setLocalUrlSmall(path);
						}
					}else{
						Log.d(tag, "Bitmap was saved to external cache, url: " + path);
						toResize.setLocalUrlSmall(path);
					}
				} catch (Exception e) {
					Log.e(tag, "Error while saveBitmapToCache, title: " + toResize.getTitle(), e);
					success = false;
				}
			}else{ //no external storage available
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Stores the provided {@link Bitmap} to the external cache directory, or the internal
	 * cache directory if none is available, and sets the local url of the given {@link ArtistImage}
	 * @return TRUE if success. FALSE if not. returns FALSE if this metadata
	 * doesn't have a title or the bitmap is null or recycled
	 */
	public static boolean saveBitmapToCache(Bitmap toSave, ArtistImage toSaveOn, Context context){
		boolean success = true;
		if(toSaveOn.getTitle() == null || toSaveOn.getTitle().length() == 0
				|| toSave == null || toSave.isRecycled()){
			
			success = false;
		}else
		{
			File cacheFolder = context.getExternalCacheDir();
			
			if(cacheFolder != null && cacheFolder.getAbsolutePath() != null 
					&& cacheFolder.getAbsolutePath().length() > 1)
			{
				try {
					String path =  cacheFolder.getAbsolutePath() + File.separator +System.currentTimeMillis() + ".jpeg";
					boolean couldSave = saveBitmapToLocation(toSave, path);
					if(!couldSave){//couldnt save file, try with hashcode of title
						Log.e(tag, "Error while saveBitmapToCache couldnt save to external cache with title: " + toSaveOn.getTitle());
						path =  cacheFolder.getAbsolutePath() + File.separator +  Math.abs(toSaveOn.getTitle().hashCode()) + ".jpeg";
						
						if(!saveBitmapToLocation(toSave, path)){
							Log.e(tag, "Error while saveBitmapToCache couldnt save to external cache with hashCode, url: " + path);
							success = false;
						}else{
							Log.d(tag, "Bitmap was saved to external cache with hashcode, url: " + path);
							toSaveOn.setLocalURL(path);
						}
					}else{
						Log.d(tag, "Bitmap was saved to external cache, url: " + path);
						toSaveOn.setLocalURL(path);
					}
				} catch (Exception e) {
					Log.e(tag, "Error while saveBitmapToCache, title: " + toSaveOn.getTitle(), e);
					success = false;
				}
			}else{ //no external storage available
				// The internal cache is used only when the external one is unusable.
				cacheFolder = context.getCacheDir();
				
				if(cacheFolder != null && cacheFolder.getAbsolutePath() != null 
						&& cacheFolder.getAbsolutePath().length() > 1)
				{
					try {
						// A title containing a separator or a character not allowed in file names
						// fails here and falls back to the hash name.
						String path = cacheFolder.getAbsolutePath() + File.separator + toSaveOn.getTitle() + ".jpeg";
						boolean couldSave = saveBitmapToLocation(toSave, path);
						if(!couldSave){
							Log.e(tag, "Error while saveBitmapToCache couldnt save to Internal cache with title: " + toSaveOn.getTitle());
							path = cacheFolder.getAbsolutePath() + File.separator + Math.abs(toSaveOn.getTitle().hashCode()) + ".jpeg";
							if(saveBitmapToLocation(toSave, path)){
								toSaveOn.setLocalURL(path);
							}else{
								Log.e(tag, "Error while saveBitmapToCache couldnt save to Internal cache with hashCode: " + toSaveOn.getTitle().hashCode());
								success = false;
							}
						}else{
							toSaveOn.setLocalURL(path);
						}
					} catch (Exception e) {
						Log.e(tag, "Error while saveBitmapToCache", e);
						success = false;
					}
				}else{
					success = false;
				}
			}
			
		}
		return success;
	}
	
	/**
	 * Delete stored images in local cache
	 * @return result of deleting the small image, false if there is no small image
	 */
	public boolean deleteStoredImages(){
		// The result reflects only the small image. The full image's delete result is ignored.
		// Without a small path the result is false, and with a small path whose file is absent it
		// is true.
		boolean success = true;
		if(localUrl != null){
			File toDelete = new File(localUrl);
			if(toDelete.exists()){
				toDelete.delete();
			}
		}
		
		if(localUrlSmall != null){
			File toDelete = new File(localUrlSmall);
			if(toDelete.exists()){
				success = toDelete.delete();
			}
		}else{
			success = false;
		}
		
		return success;
	}
	
	
	public static boolean saveBitmapToLocation(Bitmap toWrite, String localUrl){
		boolean success = true;	
		try {
			FileOutputStream stream = new FileOutputStream(localUrl);
			// JPEG at quality 65, so any alpha channel is dropped. Success means only that no
			// exception was thrown.
			toWrite.compress(Bitmap.CompressFormat.JPEG, 65, stream);
			stream.close();
		} catch (Exception e) {
			Log.e(tag, "Error while saveImageToLocation, url: "+ localUrl, e);
			success= false;
		}
        return success;
	}
	
	

}
