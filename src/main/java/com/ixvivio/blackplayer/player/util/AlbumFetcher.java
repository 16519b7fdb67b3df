/*
 * Loads low-resolution album art into an ImageView off the UI thread. fetchAlbumArt applies a hit
 * from MusicHelpers.sLowResArtCache at once and returns null; otherwise it queues an AlbumRequest
 * on MusicHelpers.extraWorkers and returns it so the caller can cancel it. The request loads
 * through getLowCachedArtwork with the SQL handler given at construction. If it gets back the
 * exact default drawable, it marks the album in albumIgnoreCache. It posts the result through a
 * Handler made in the constructor, which therefore needs a thread with a looper.
 */
package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;

public class AlbumFetcher  {
	private Context context; 
	private Handler uiHandler;
	private BitmapDrawable defaultArtwork;
	private AlbumArtworkSQLHandler albumSQL;

	public AlbumFetcher(Context context, BitmapDrawable defaultArt, AlbumArtworkSQLHandler sql) {
		this.albumSQL = sql;
		this.context = context;
		this.defaultArtwork = defaultArt;
		this.uiHandler = new Handler();
	}

	public AlbumRequest fetchAlbumArt(ImageView albumView, int albumID) {
		AlbumRequest request = new AlbumRequest(albumView, albumID);
		if (MusicHelpers.sLowResArtCache != null) {
			Drawable d = MusicHelpers.sLowResArtCache.get(albumID);
			if(d != null) {
				albumView.setImageDrawable(d);
				// A null return means the image is already set and there is nothing to cancel.
				request = null;
			} else {
				MusicHelpers.extraWorkers.execute(request);
			}
		} else {
			MusicHelpers.extraWorkers.execute(request);
		}
		return request;
	}


	public class AlbumRequest implements Runnable {
		ImageView targetView;
		int albumid;
		boolean isCanceled;

		public AlbumRequest(ImageView target, int albumid) {
			this.targetView = target;
			this.albumid = albumid;
		}
		public void cancel() {
			isCanceled = true;
		}
		@Override
		public void run() {
			// Albums already marked as having no art post nothing, so the view keeps what it
			// shows.
			if(!isCanceled && MusicHelpers.albumIgnoreCache.get(this.albumid, 0) == 0) {
				Drawable d = MusicHelpers.getLowCachedArtwork(context, this.albumid, defaultArtwork, albumSQL);
				if(d == defaultArtwork) {
					MusicHelpers.albumIgnoreCache.put(this.albumid, 1);
					// The cancel flag is checked again after the possibly slow load, so a view
					// rebound during the load is not overwritten.
					if(!isCanceled)
						uiHandler.post(new ImageSetter(targetView, defaultArtwork));			
				} else {
					if(!isCanceled)
						uiHandler.post(new ImageSetter(targetView, d));
				}				
			}
		}		
	}


	public class ImageSetter implements Runnable {
		ImageView target;
		Drawable albumArt;
		public ImageSetter(ImageView currentAlbumArt, Drawable albumArt) {
			this.target = currentAlbumArt;
			this.albumArt = albumArt;
		}

		@Override
		public void run() {
			if(target != null)
				target.setImageDrawable(albumArt);
		}
	}
}
