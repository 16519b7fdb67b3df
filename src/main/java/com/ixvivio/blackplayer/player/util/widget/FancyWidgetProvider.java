/*
 * Drives a small player widget whose song title and artist are shown as images: getFontBitmap
 * draws each string with TypefaceResources.getLight, so the text follows the typeface chosen in
 * preferences. onUpdate redraws every installed instance with button broadcasts aimed back at this
 * class, and onReceive maps them to MusicController calls. refreshTitles first looks the current
 * song id up in MusicHelpers.songSparseCache and queries MediaStore only when it is missing.
 */
package com.ixvivio.blackplayer.player.util.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.R;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.player.MusicController;
import com.ixvivio.blackplayer.player.activities.ViewPagerActivity;
import com.ixvivio.blackplayer.player.util.view.TypefaceResources;

public class FancyWidgetProvider extends AppWidgetProvider {
	private final static String tag = "BlackPlayer Fancy Widget";
	
	/**
	 * Extra key carrying the id array in each button broadcast.
	 */
	private static String appWidgetId = "appWidgetId";
	
	private static final String ACTION_PAUSE = "ACTION_PAUSE";
	private static final String ACTION_NEXT = "ACTION_NEXT";
	private static final String ACTION_PREV = "ACTION_PREV";
	
	public FancyWidgetProvider() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.v(tag, "BlackPlayer Fancy Widget update!");
		
		ComponentName thisWidget = new ComponentName(context, FancyWidgetProvider.class);
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    for(int widgetId : allWidgetIds){
		    // Each instance uses the widget_extramini layout.
		    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_extramini);
			
			Intent clickIntent = new Intent(context, FancyWidgetProvider.class);
			clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_PAUSE);
		    PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_play, clickPI);
		    
		    clickIntent = new Intent(context, FancyWidgetProvider.class);
		    clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_NEXT);
		    clickPI = PendingIntent.getBroadcast(context, 1, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_next, clickPI);
		    
		    clickIntent = new Intent(context, FancyWidgetProvider.class);
		    clickIntent.putExtra(appWidgetId, appWidgetIds);
			clickIntent.setAction(ACTION_PREV);
		    clickPI = PendingIntent.getBroadcast(context, 1, clickIntent, 0);
		    remoteViews.setOnClickPendingIntent(R.id.btn_widget_prev, clickPI);
		    
		    PendingIntent pending = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT,
					new Intent(context, ViewPagerActivity.class), 0);
		    
		    // Tapping either text image opens ViewPagerActivity.
		    remoteViews.setOnClickPendingIntent(R.id.img_widget_artisttitle, pending);
		    remoteViews.setOnClickPendingIntent(R.id.img_widget_songtitle, pending);

		    refreshTitles(context, remoteViews);
					    
		    if(appWidgetManager!=null && remoteViews!=null)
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

		// Play toggles as in the big widget: pausing redraws at once, resuming does not, and any
		// other state does nothing.
		if(intent.getAction().equals(ACTION_PAUSE)){
			MusicController controll = MusicController.getInstance();
			if(controll.isPlaying()){
				controll.pause();
				this.onUpdate(context, AppWidgetManager.getInstance(context), intent.getIntArrayExtra(appWidgetId));
			} else if(controll.isPaused()){
				controll.play();
			}
		} else if(intent.getAction().equals(ACTION_NEXT)){
			MusicController.getInstance().nextSong();
		} else if(intent.getAction().equals(ACTION_PREV)){
			MusicController.getInstance().previousSong();
		}
		// The base class sees only intents whose extras hold an EXTRA_APPWIDGET_IDS array; the
		// button broadcasts carry only the appWidgetId extra, so they stop here. The if governs
		// the whole try, and a NullPointerException from the base dispatch is sent to BugSense and
		// logged.
		if(intent.getExtras() != null && context != null && intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) != null)
		try{
			super.onReceive(context, intent);
		} catch(NullPointerException e){
			BugSenseHandler.sendException(e);
			Log.e(tag, "Error in widget", e);
		}
	}
	
	private void refreshTitles(Context context, RemoteViews remoteViews){
		/*Track onscreen*/
		Log.v(tag, "RefreshTitles() routine in widget running!");
		MusicController controll = MusicController.getInstance();
		if(controll.getLastPath()!=null && !controll.getLastPath().equals("")){
			// Cache lookup by the controller's current song id; a miss falls back to MediaStore.
			int currentID = controll.getCurrentSongID();
			Song song_ = MusicHelpers.songSparseCache.get(currentID);
			if(song_ != null){
				// -1 is opaque white, 0xFFFFFFFF; the artist below uses -4473925, which is
				// 0xFFBBBBBB, a light grey, at a smaller size.
				Bitmap bmp = getFontBitmap(context, song_.getTitle(), -1, 21.0f);
				remoteViews.setImageViewBitmap(R.id.img_widget_songtitle, bmp);
				
				bmp = getFontBitmap(context, song_.getArtist(), -4473925, 17.0f);
				remoteViews.setImageViewBitmap(R.id.img_widget_artisttitle, bmp);
			} else {
				Log.d(tag, "Cache for current song not found, getting from db.");
				// The id is an int, so the where clause is just "_id = " plus that number.
				String where = MediaStore.Audio.Media._ID+" = "+currentID;
				String[] projection = new String[] {	
		                 MediaStore.Audio.Media.TITLE,
		                 MediaStore.Audio.Media.ARTIST,
		                 MediaStore.Audio.Media.DATA,
		                 MediaStore.Audio.Media._ID,
		                 MediaStore.Audio.Media.ALBUM,
		                 MediaStore.Audio.Media.ALBUM_ID};
				
				Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, 
						null, null);
				if (cursor != null) {
					// Each row overwrites both images, so with several rows the last wins and with
					// none both images stay unset.
					while (cursor.moveToNext()) {
						Bitmap bmp = getFontBitmap(context, cursor.getString(0), -1, 21.0f);
						remoteViews.setImageViewBitmap(R.id.img_widget_songtitle, bmp);
						
						bmp = getFontBitmap(context, cursor.getString(1), -4473925, 17.0f);
						remoteViews.setImageViewBitmap(R.id.img_widget_artisttitle, bmp);
		           }
				}
				if(cursor!=null)
					cursor.close();
			}
		} else {
			Log.v(tag, "No songs, not changing text in widget.");
			// Null bitmaps blank both text images when nothing has been played.
			remoteViews.setImageViewBitmap(R.id.img_widget_artisttitle, null);
			remoteViews.setImageViewBitmap(R.id.img_widget_songtitle, null);
		}
		

		/*Play / Pause on screen*/
		if(controll.isPlaying()){
			remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_paused);
		} else {
			remoteViews.setImageViewResource(R.id.btn_widget_play, R.drawable.btn_notification_play);
		}
	}
	
	/** Renders the text with the light typeface of the selected font into a bitmap.
	 * 
	 * @param context
	 * @param text
	 * @param color Color in ARGB format!
	 * @param fontSizeSP Font Size in Scalable Pixels
	 * @return bitmap containing the rendered text
	 */
    public static Bitmap getFontBitmap(Context context, String text,
            int color, float fontSizeSP) {

        // The size is converted as dp by convertDiptoPix. At density 2.0, 21 becomes 42 px, so pad
        // is 42 / 9 = 4 and the bitmap is the text width plus 8 px wide and 42 / 0.75 = 56 px
        // high.
        int fontSizePX = convertDiptoPix(context, fontSizeSP);
        int pad = (fontSizePX / 9);

        Paint paint = new Paint();
        Typeface typeface = TypefaceResources.getLight(context);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(fontSizePX);
        int textWidth = (int) (paint.measureText(text) + pad * 2);
        int height = (int) (fontSizePX / 0.75);
        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888. For empty text the width is just
        // the two pads.
        Bitmap bitmap = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        // Text starts at x 0 with its baseline at fontSizePX, so the extra height below it leaves
        // room for descenders and the padding lies only on the right.
        canvas.drawText(text, 0, fontSizePX, paint);

        return bitmap;

    }
    
    /**
     * applyDimension returns a float and the cast truncates: 17 dp at density 1.5 is 25.5, giving
     * 25 px.
     */
    public static int convertDiptoPix(Context context, float dip){
    	Resources r = context.getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.getDisplayMetrics()
        );
        return px;
    }
    
    
}
