/*
 * Runs a home-screen mini player widget: every update rebuilds the layout for each placed instance
 * of this provider, wires play/pause, next and previous to broadcasts back to this class and the
 * album art to the player activity, then fills in artist, title, artwork and the play-button icon
 * from the shared music controller. Button broadcasts arrive in onReceive, which forwards them to
 * the controller, and only a pause that actually happens triggers an immediate redraw. Song
 * details come from an in-memory cache keyed by song ID, with a MediaStore query as the fallback.
 * A static per-widget record of the last album drawn lets refreshTitles skip reloading artwork.
 */
package com.ixvivio.blackplayer.player.util.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.BlackPlayer;
import com.ixvivio.blackplayer.player.util.FastBitmapDrawable;
import com.ixvivio.blackplayer.player.util.view.SharedImageResources;

public class PlayerWidgetProvider extends AppWidgetProvider {

    /**
     * onReceive compares each incoming action against these three strings; any other action falls
     * through to super.onReceive, which dispatches the standard widget broadcasts such as updates.
     */
    private static final String ACTION_PAUSE = "ACTION_PAUSE";
    private static final String ACTION_PREV = "ACTION_PREV";
    private static final String ACTION_NEXT = "ACTION_NEXT";

    private static final String tag = "BlackPlayer Widget";
    /**
     * Extra key under which the button intents carry the widget ID array; onReceive reads it back
     * under the same key and hands it to onUpdate.
     */
    private static String appWidgetId = "appWidgetId";
    /**
     * Maps a widget ID to the album string last drawn into it. It is static because the system may
     * build a new provider instance for each broadcast, so it lasts only as long as the process.
     */
    private static final SparseArray<String> lastAlbumIdUpdate = new SparseArray<String>();
    
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v(tag, "BlackPlayer Widget update!");
        ComponentName thisWidget = new ComponentName(context, PlayerWidgetProvider.class);
        // The loop covers every placed instance found through the component, not just the IDs
        // passed in, so a redraw from a button press refreshes all widgets.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_miniplayer);
            
            // Give widget buttons function!
            Intent playPauseIntent = new Intent(context, PlayerWidgetProvider.class);
            // The whole incoming array is stored, not the single widgetId of this pass.
            playPauseIntent.putExtra(appWidgetId, appWidgetIds);
            playPauseIntent.setAction(ACTION_PAUSE);
            // Pending intents match on component and action but not extras, so next and previous
            // can share request code 1 without colliding; with flags 0 an existing match is reused
            // and keeps the extras it was first created with.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, playPauseIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.btn_widget_play, pendingIntent);
            
            Intent nextIntent = new Intent(context, PlayerWidgetProvider.class);
            nextIntent.putExtra(appWidgetId, appWidgetIds);
            nextIntent.setAction(ACTION_NEXT);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 1, nextIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.btn_widget_next, nextPendingIntent);
            
            Intent prevIntent = new Intent(context, PlayerWidgetProvider.class);
            prevIntent.putExtra(appWidgetId, appWidgetIds);
            prevIntent.setAction(ACTION_PREV);
            PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 1, prevIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.btn_widget_prev, prevPendingIntent);
            
            // Open GUI intent
            PendingIntent startPlayerIntent = PendingIntent.getActivity(context, 0, 
                    new Intent(context, ViewPagerActivity.class), 0);
            remoteViews.setOnClickPendingIntent(R.id.img_widget_albumart, startPlayerIntent);
            
            // Refresh titles and play/pause button. The views are new, so the artwork is set again.
            lastAlbumIdUpdate.remove(widgetId);
            // Views must be filled before updateAppWidget, because the host applies only what the
            // RemoteViews hold when they are pushed.
            refreshTitles(context, remoteViews, widgetId);
            
            // Update widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);        
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {   
        // Receive intent from button pushes
        if (intent.getAction().equals(ACTION_PAUSE)) {
            // Only a playing player is paused and only a paused one is resumed; a player in
            // neither state ignores the press. Resume, next and previous do not redraw the widget
            // from here.
            MusicController instance = MusicController.getInstance();
            if (instance.isPlaying()) {
                instance.pause();
                onUpdate(context, 
                        AppWidgetManager.getInstance(context), 
                        intent.getIntArrayExtra(appWidgetId));
            } else if (instance.isPaused()) {
                instance.play();
            }
        } else if (intent.getAction().equals(ACTION_NEXT)) {
            MusicController.getInstance().nextSong();
        } else if (intent.getAction().equals(ACTION_PREV)) {
            MusicController.getInstance().previousSong();
        }
        // Runs for the button actions too, after the controller has been called.
        super.onReceive(context, intent);
    }
    
    /**
     * Update information in the widget view
     * @param context
     * @param remoteViews
     * @param widgetId
     */
    private void refreshTitles(Context context, RemoteViews remoteViews, int widgetId) {
    	// Takes one of three paths: nothing played yet blanks the widget, a cached song fills it
    	// from the cache, and a cache miss queries MediaStore. The play-button icon is set at the
    	// end on every path.
    	Log.v(tag, "RefreshTitles() routine in widget running!");
        MusicController controll = MusicController.getInstance();
        // A null or empty last path is treated as nothing having been played.
        if (controll.getLastPath() != null && !controll.getLastPath().equals("")) {

            // Get current ID
            int currentID = controll.getCurrentSongID();
            // A miss in the song cache sends this song ID down the database branch below.
            Song currentSong = MusicHelpers.songSparseCache.get(currentID);
            if (currentSong != null) {
                remoteViews.setTextViewText(R.id.tv_widget_artisttitle, currentSong.getArtist());
                remoteViews.setTextViewText(R.id.tv_widget_songtitle, currentSong.getTitle());
                
                // Check if we have already loaded this album
                String s = lastAlbumIdUpdate.get(widgetId);
                // When the album string matches what this widget last showed, every artwork call
                // is skipped.
                if (s != null && s.equals(currentSong.getAlbum())) {
                	Log.e(tag, "Saved album!!!");
                	// We have already loaded album, no need to do this.
                } else {
                	// Recorded before loading, so it is set even when loading ends at the
                	// placeholder image.
                	lastAlbumIdUpdate.put(widgetId, currentSong.getAlbum());
                	// Load album
                    if (MusicHelpers.albumIgnoreCache.get(currentSong.getAlbumId(), 0) == 0) {
                    	// Load embedded flyer
                    	Drawable d = null;
                    	// A zero or absent ignore-cache entry for the album ID leads here; any
                    	// nonzero entry uses the shared small album image instead. The Jelly Bean
                    	// MR1 flag decides whether high or low cached artwork is used.
                    	if (BlackPlayer.isJellyBeanMR1) {
                    		d = MusicHelpers.getHighCachedArtwork(context, currentSong.getAlbumId(), null, null);
                    	} else {
                             d = MusicHelpers.getLowCachedArtwork(context, currentSong.getAlbumId(), null, null);
                    	}
                    	
                        if (d != null) {
                        	// A FastBitmapDrawable hands over its bitmap directly; any other
                        	// drawable is converted by drawableToBitmap.
                        	if (d instanceof FastBitmapDrawable) {
                        		remoteViews.setImageViewBitmap(R.id.img_widget_albumart, ((FastBitmapDrawable)d).getBitmap());
                    		} else {
                    			remoteViews.setImageViewBitmap(R.id.img_widget_albumart, drawableToBitmap(d));
                        	}
                        } else {
                        	// No cached artwork, so the bundled placeholder is shown.
                        	remoteViews.setImageViewResource(R.id.img_widget_albumart, R.drawable.album_small_fut);
                        }
                    } else {
                        // The shared small album image may hold no bitmap, in which case the
                        // placeholder resource is used.
                        Bitmap b = SharedImageResources.getInstance().getAlbumSmall(context).getBitmap();
                        if (b != null) {
                            remoteViews.setImageViewBitmap(R.id.img_widget_albumart, b);
                        } else {
                            remoteViews.setImageViewResource(R.id.img_widget_albumart, R.drawable.album_small_fut);
                        }
                    }
                }
            } else {
            	Log.d(tag, "Cache for current song not found, getting from db.");
                // Cache is null, get song from DB instead
                String selection = MediaStore.Audio.Media._ID + " = " + currentID;
                String[] projection = {
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID};

                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                        null, null);
                // An ID match normally gives one row; with several rows the last one wins, and
                // with none the text views stay unset.
                while (cursor != null && cursor.moveToNext()) {
                    remoteViews.setTextViewText(R.id.tv_widget_artisttitle, cursor.getString(1));
                    remoteViews.setTextViewText(R.id.tv_widget_songtitle, cursor.getString(0));
                    
                    if (MusicHelpers.albumIgnoreCache.get(cursor.getInt(5), 0) == 0) {
                    	// This branch stores no per-widget album, so the next refresh evaluates
                    	// the artwork again.
                    	remoteViews.setImageViewBitmap(R.id.img_widget_albumart, 
                    					MusicHelpers.getArtwork(context, cursor.getInt(5), false));
                    } else {
                    	remoteViews.setImageViewResource(R.id.img_widget_albumart, R.drawable.album_small_fut);
                    }
                }
                
                if (cursor != null)
                    cursor.close();
            }
        } else {
        	Log.v(tag, "No songs, not changing text in widget.");
            // No songs, clear the widget.
            remoteViews.setTextViewText(R.id.tv_widget_artisttitle, "");
            remoteViews.setTextViewText(R.id.tv_widget_songtitle, "");
            remoteViews.setImageViewResource(R.id.img_widget_albumart, R.drawable.album_small_fut);
        }

        // The paused graphic shows while playing, since pressing the button then pauses; paused
        // and stopped states both show the play graphic.
        if (controll.isPlaying()) {
            // playing
            remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_paused);
        } else {
            // not playing
            remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_play);
        }
        
        
    }
    
    /**
     * Returns a bitmap for any drawable: bitmap-backed drawables give up their own bitmap, and
     * others are drawn into a new one at their intrinsic size.
     */
    public Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
        	bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof FastBitmapDrawable) {
        	return ((FastBitmapDrawable)drawable).getBitmap();
        } else {
	        // Each dimension falls back to 1 pixel on its own
	        int width = drawable.getIntrinsicWidth();
	        // Intrinsic sizes are -1 for drawables with no natural size; for example, a drawable
	        // 200 wide with no height becomes a 200x1 bitmap.
	        if (width <= 0) {
	            width = 1;
	        }
	        int height = drawable.getIntrinsicHeight();
	        if (height <= 0) {
	            height = 1;
	        }
	        // ARGB_8888 uses 4 bytes per pixel, so 512x512 takes 1,048,576 bytes.
	        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	
	        Canvas canvas = new Canvas(bitmap);
	        // setBounds changes the drawable itself, so it keeps these bounds after the method
	        // returns.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
        }
        return bitmap;
    }
}
