package com.ixvivio.blackplayer.player.util.aosp;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the media button presses (e.g. {@link MusicIntentReceiver}).
 */
public class MediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager,
			ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
