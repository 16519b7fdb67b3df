/*
 * Loads high-resolution art for an Album into an ImageView on MusicHelpers.extraWorkers. Every
 * call queues a request, with no memory-cache shortcut, and returns it so the caller can cancel.
 * The request loads through getHighCachedArtwork with no SQL handler. If it gets back the exact
 * default drawable, it marks the album in albumIgnoreCache. Albums already marked get the default
 * image posted. The constructor keeps only the context and the default drawable, and makes a
 * Handler on its own thread, which therefore needs a looper.
 */
package com.ixvivio.blackplayer.player.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.ixvivio.blackplayer.music.Album;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.util.sql.AlbumArtworkSQLHandler;

public class AlbumFetcherHighRes {
	private Context context; 
	private Handler uiHandler;
	private BitmapDrawable defaultArtwork;

	public AlbumFetcherHighRes(Context context, BitmapDrawable defaultArt, boolean enableAlbumArtDownload, AlbumArtworkSQLHandler sqlHandler) {
		this.context = context;
		this.defaultArtwork = defaultArt;
		this.uiHandler = new Handler();
	}

	public AlbumRequest fetchAlbumArt(ImageView albumView, Album a) {
		AlbumRequest request = new AlbumRequest(albumView, a);
		MusicHelpers.extraWorkers.execute(request);
		return request;
	}


	public class AlbumRequest implements Runnable {
		ImageView targetView;
		Album a;
		boolean isCanceled;

		public AlbumRequest(ImageView target, Album a) {
			this.targetView = target;
			this.a = a;
		}
		@Override
		public void run() {
			// Cancellation is checked before the load and again before each post, so a cancelled
			// request never touches the view.
			if(!isCanceled && MusicHelpers.albumIgnoreCache.get(a.getId(), 0) == 0) {
				if(!isCanceled) {
					Drawable d = MusicHelpers.getHighCachedArtwork(context, a.getId(), defaultArtwork, null);
					if(d == defaultArtwork) {
						MusicHelpers.albumIgnoreCache.put(a.getId(), 1);
						if(!isCanceled)
							uiHandler.post(new ImageSetter(targetView, defaultArtwork));			
					} else {
						if(!isCanceled)
							uiHandler.post(new ImageSetter(targetView, d));
					}
				}

			} else if (!isCanceled) {
				uiHandler.post(new ImageSetter(targetView, defaultArtwork));
			}
		}		
		public void cancel() {
			isCanceled = true;
		}
	}


	static class ImageSetter implements Runnable {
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


	public void release() {
	}
}
