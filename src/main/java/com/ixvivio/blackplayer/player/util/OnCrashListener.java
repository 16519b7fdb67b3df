/*
 * Restarts the app after an uncaught exception. It first saves the play queue as a MediaStore
 * playlist, together with the queue position and seek, and reports the exception. Next it stores a
 * message to show after the restart and schedules the activity's own intent to relaunch two
 * seconds later. Finally it ends the process with status 2.
 */
package com.ixvivio.blackplayer.player.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.ixvivio.blackplayer.music.Song;
import com.ixvivio.blackplayer.music.helpers.MusicHelpers;
import com.ixvivio.blackplayer.music.helpers.PlaylistHelpers;
import com.ixvivio.blackplayer.player.MusicController;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Application crash listener, restarts application and saves playqueue.
 *
 */
public class OnCrashListener implements Thread.UncaughtExceptionHandler {
	/**
	 * The application context, so it stays usable after the activity that installed this handler
	 * is gone.
	 */
	private Context context;
	private PendingIntent intent;
	private String tag =  "OnCrashListener" ;
	public OnCrashListener(Activity activity){
		context = activity.getApplicationContext();
        // Copies the launching activity's intent, so the relaunch opens the same screen.
        intent = PendingIntent.getActivity(activity.getBaseContext(), 0, new Intent(activity.getIntent()), 0);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Done first, while the controller still holds the queue.
		savePlayQueue();
		Log.e(tag, "Exception", ex);
		
		
		if (ex instanceof Exception)
			BugSenseHandler.sendException((Exception) ex);
		
		BlackPlayer.putCrashMessage(context, "Application crashed, and has restarted. Bug report sent to developer for review.");
			
		ex.printStackTrace();
		
		
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
	    // RTC does not wake the device, so the relaunch may wait until the device is awake.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
	    // Exits without returning, so the default handler never shows its crash dialog.
	    System.exit(2);
	
	}
	
	private void savePlayQueue() {
       	 try {
	            Log.v("BlackPlayer", "Saving current queue to MediaStore as Playlist");
	            
            
	            int[] playQueue = MusicController.getInstance().getPlayQueueAsIdArray();
	            if (playQueue == null)
	            	playQueue = new int[0];
	            
	            ArrayList<Song> tempList = new ArrayList<Song>(playQueue.length + 2);
	            
	            for (int i = 0; i < playQueue.length; i++){
	            	tempList.add(MusicHelpers.getSongForID(playQueue[i], context));
	            }
	            
	            int currentID = MusicController.getInstance().getCurrentSongID();
	            
	            // 0 and -1 both mean there is no current song.
	            if (currentID != 0 && currentID != -1)
	            	tempList.add(MusicHelpers.getSongForID(currentID, context));
	        	
	            
	            // For a queue [a,b,c] with current song d, the list [a,b,c,d] becomes [d,c,b,a].
	            Collections.reverse(tempList);
	            
	        	if (PlaylistHelpers.createNewPlaylist("BlackPlayer Queue", tempList, context) == false){
	        		Log.e(tag, "Failed to save playqueue!");
	        		Log.e(tag, "Queue: " +tempList);	        		
	        	}
	        	
	        	SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);
	        	// The current song is first in the saved queue, so its place (as the pause save counts it) is 1.
	        	sp.edit().putInt("queue_position", 1).commit();
	        	// A seek of -1 means no position is known, so it is stored as 0.
	        	if (MusicController.getInstance().getSeek() != -1){
	        		sp.edit().putInt("com.ixvivio.syncspeakr.saved_seek", MusicController.getInstance().getSeek()).commit();  
	        	} else
	        		sp.edit().putInt("com.ixvivio.syncspeakr.saved_seek", 0).commit();  
       	 }
       	 catch (Exception x){
       		 // Ignored; the process is about to exit.
       	 }
	}
}
