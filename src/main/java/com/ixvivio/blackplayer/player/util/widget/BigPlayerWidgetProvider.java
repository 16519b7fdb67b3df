/*
 * Drives a large home-screen player widget. onUpdate builds one RemoteViews for every installed
 * instance of this provider, wires the play, next and previous buttons to broadcasts aimed back at
 * this class and the artwork to ViewPagerActivity, then fills text and images through
 * refreshTitles before pushing the views. onReceive turns those broadcasts into MusicController
 * calls, and only its pausing branch redraws the widget at once. Two static SparseArrays keyed by
 * widget id remember the last album id and bitmap, so artwork is decoded only when the album
 * changes between updates.
 */
package com.ixvivio.blackplayer.player.util.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;

public class BigPlayerWidgetProvider extends AppWidgetProvider {
	private final static String tag = "Big-Widget";
	
	private static String AppWidgetManagerString = "AppWidgetManager";
	/**
	 * Extra key under which the id array travels in each button broadcast; onReceive reads it back
	 * with getIntArrayExtra and passes it to onUpdate.
	 */
	private static String appWidgetId = "appWidgetId";
	
	/**
	 * The three actions below are what onReceive matches on; they differ from the action strings
	 * of FancyWidgetProvider.
	 */
	private static final String ACTION_PAUSE = "ACTION_PAUSE_BIG";
	private static final String ACTION_NEXT = "ACTION_NEXT_BIG";
	private static final String ACTION_PREV = "ACTION_PREV_BIG";
	
	private static final String ACTION = "ACTION";
	
	/**
	 * Holds the album id last shown per widget id, so artwork is decoded only when the album
	 * changes. The field is static, so it is lost when the process dies, and the first update
	 * after that always loads artwork.
	 */
	private static final SparseArray<String> lastAlbumIdUpdate = new SparseArray<String>();
	
	/** Holds the artwork last set per widget id, so an update for the same album sets it again. */
	private static final SparseArray<Bitmap> lastArtworkUpdate = new SparseArray<Bitmap>();
	
	public BigPlayerWidgetProvider() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.v(tag, "SyncSpeakr BigWidget update!");
		
		ComponentName thisWidget = new ComponentName(context, BigPlayerWidgetProvider.class);
	    // Every installed instance of this provider is redrawn, not just the ids passed in;
	    // appWidgetIds is only put into the click intents.
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    for(int widgetId : allWidgetIds){
		    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_bigplayer);
			
			Intent clickIntent = new Intent(context, BigPlayerWidgetProvider.class);
			clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_PAUSE);
		    PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_play, clickPI);
		    
		    clickIntent = new Intent(context, BigPlayerWidgetProvider.class);
		    clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_NEXT);
		    // The next and previous intents share request code 1, but PendingIntent matching
		    // compares the intent action too, so the three broadcasts stay separate.
		    clickPI = PendingIntent.getBroadcast(context, 1, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_next, clickPI);
		    
		    clickIntent = new Intent(context, BigPlayerWidgetProvider.class);
		    clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_PREV);
		    clickPI = PendingIntent.getBroadcast(context, 1, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_prev, clickPI);
		    
		    // Tapping the artwork opens ViewPagerActivity.
		    PendingIntent pending = PendingIntent.getActivity(context, 0,
					new Intent(context, ViewPagerActivity.class), 0);
		    
		    remoteViews.setOnClickPendingIntent(R.id.img_widget_albumart, pending);

		    // An IllegalArgumentException while filling or pushing the views goes to
		    // handleOutOfMemory, and that instance keeps what it showed before.
		    try {
			    refreshTitles(context, remoteViews, widgetId);
					    
			    // Instruct the widget manager to update the widget
			    appWidgetManager.updateAppWidget(widgetId, remoteViews);
		    } catch (IllegalArgumentException e) {
				BlackPlayer.handleOutOfMemory();
			}
	    }
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Play acts as a toggle: when playing it pauses and redraws so the button icon changes;
		// when paused it plays with no redraw here; in any other state it does nothing.
		if(intent.getAction().equals(ACTION_PAUSE)){
			MusicController controll = MusicController.getInstance();
			if(controll.isPlaying()){
				controll.pause();
				this.onUpdate(context, AppWidgetManager.getInstance(context), intent.getIntArrayExtra(appWidgetId));
			} else if(controll.isPaused()){
				controll.play();
			}
		} else if(intent.getAction().equals(ACTION_NEXT)){
			// Skipping tracks does not redraw the widget in this method.
			MusicController.getInstance().nextSong();
		} else if(intent.getAction().equals(ACTION_PREV)){
			MusicController.getInstance().previousSong();
		}
		// Passes every intent to the base class, which dispatches system widget broadcasts such as
		// updates to onUpdate.
		super.onReceive(context, intent);
	}
	
	/**
	 * Fills artist, title, artwork and the play button icon into remoteViews for one widget id. A
	 * null or empty last path from the controller clears both texts and shows the shared album
	 * grid image.
	 */
	private void refreshTitles(Context context, RemoteViews remoteViews, int widgetId){
		/*Track onscreen*/
		Log.v(tag, "RefreshTitles() routine in widget running!");
		MusicController controll = MusicController.getInstance();
		if(controll.getLastPath()!=null && !controll.getLastPath().equals("")){

			Song song_ = MusicHelpers.getCurrentlyPlayingSong(context);
			if(song_ != null){
				remoteViews.setTextViewText(R.id.tv_widget_artisttitle, song_.getArtist());
				remoteViews.setTextViewText(R.id.tv_widget_songtitle, song_.getTitle()
				);
				
				// The map stores the album id, so albums that share a name are told apart.
				String lastId = lastAlbumIdUpdate.get(widgetId);
				String albumId = String.valueOf(song_.getAlbumId());
				// Same album as this widget showed last: the stored bitmap is set again, or the
				// album_grid_fut drawable when none was stored.
				if(lastId != null && lastId.equals(albumId)){
					Log.e(tag, "Saved image load!!!");
					Bitmap lastBmp = lastArtworkUpdate.get(widgetId);
					if (lastBmp != null) {
						remoteViews.setImageViewBitmap(R.id.img_widget_albumart, lastBmp);
					} else {
						remoteViews.setImageViewResource(R.id.img_widget_albumart, R.drawable.album_grid_fut);
					}
				} else {
					// The new id is stored and the old bitmap dropped before decoding. If decoding
					// then runs out of memory, the id stays without a bitmap, so the next update
					// for that album (say album 7 again) takes the branch above and shows the
					// drawable instead of decoding again.
					lastAlbumIdUpdate.put(widgetId, albumId);
					lastArtworkUpdate.remove(widgetId);
					
					// A value of 0 in albumIgnoreCache, which is also the default for an absent
					// album, loads the album's own artwork; any other value uses the shared album
					// grid bitmap.
					if(MusicHelpers.albumIgnoreCache.get(song_.getAlbumId(), 0) == 0){					
						try{
							Bitmap bmp = MusicHelpers.getArtwork(
									context, song_.getAlbumId(), false);

							if (bmp != null) {
								lastArtworkUpdate.put(widgetId, bmp);
								remoteViews.setImageViewBitmap(
										R.id.img_widget_albumart, bmp);
							} else {
								remoteViews.setImageViewResource(
										R.id.img_widget_albumart,
										R.drawable.album_grid_fut);
							}
						}catch(OutOfMemoryError e){
							BlackPlayer.handleOutOfMemory();
						}
					} else {
						Bitmap bmp = SharedImageResources.getInstance().getAlbumGrid(context).getBitmap();
						if (bmp != null) {
							lastArtworkUpdate.put(widgetId, bmp);
							remoteViews.setImageViewBitmap(
									R.id.img_widget_albumart, bmp);
						} else {
							remoteViews
									.setImageViewResource(
											R.id.img_widget_albumart,
											R.drawable.album_grid_fut);
						}
					}
				}
			}
		} else {
			Log.v(tag, "No songs, not changing text in widget.");
			
			remoteViews.setTextViewText(R.id.tv_widget_artisttitle, "");
			remoteViews.setTextViewText(R.id.tv_widget_songtitle, "");
			
			Bitmap bmp = SharedImageResources.getInstance().getAlbumGrid(context).getBitmap();
			if (bmp != null) {
				remoteViews.setImageViewBitmap(
						R.id.img_widget_albumart, bmp);
			} else {
				remoteViews
						.setImageViewResource(
								R.id.img_widget_albumart,
								R.drawable.album_grid_fut);
			}
		}
		

		/*Play / Pause on screen*/
		if(controll.isPlaying()){
			remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_paused);
		} else {
			remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_play);
		}
	}
	
	/**
	 * Returns a BitmapDrawable's own bitmap directly; any other drawable is drawn into a new
	 * ARGB_8888 bitmap of its intrinsic size, where a size of zero or less becomes 1, so a
	 * drawable with no intrinsic size of -1 by -1 yields a 1 by 1 bitmap.
	 */
	public Bitmap drawableToBitmap (Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    int width = drawable.getIntrinsicWidth();
	    width = width > 0 ? width : 1;
	    int height = drawable.getIntrinsicHeight();
	    height = height > 0 ? height : 1;

	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
}
