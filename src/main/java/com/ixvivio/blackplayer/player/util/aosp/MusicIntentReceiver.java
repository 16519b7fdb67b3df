/*
 * Routes system broadcasts to the shared MusicController. An audio-becoming-noisy broadcast, such
 * as headphones being unplugged, pauses playback. Media button broadcasts are mapped by key code
 * to toggle, play, pause, next or previous.
 */
package com.ixvivio.blackplayer.player.util.aosp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.ixvivio.blackplayer.player.MusicController;

public class MusicIntentReceiver extends BroadcastReceiver
{
	private static String tag = "SyncSpeakr - Musicintent Reciever";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(getClass().getCanonicalName(), "Recieved action:" +  intent.getAction());
		
		if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// Pause playback!
			MusicController.getInstance().pause();
		}
		else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
			// A media button intent without extras carries no key event, so it is ignored.
			if (intent.getExtras() == null) {
                return;
            }
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            Log.i(tag, "KeyCode: " + keyEvent.toString());
            // A press arrives as a down event and then an up event. Acting only on down keeps one
            // press from toggling playback twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            
            // Key codes not listed here pass through without any action.
            switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            	Log.i(tag, "KeyCode: KEYCODE_HEADSETHOOK");
            	MusicController.getInstance().togglePlayback();
            	break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            	Log.i(tag, "KeyCode: KEYCODE_MEDIA_PLAY_PAUSE");
            	MusicController.getInstance().togglePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            	MusicController.getInstance().play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            	MusicController.getInstance().pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            	MusicController.getInstance().pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            	MusicController.getInstance().nextSong();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            	MusicController.getInstance().previousSong();
                break;
            }

		}
	}

}
